package at.pelnolin.vystormworlds;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A generator reference as written in worlds.yml or bukkit.yml:
 * {@code plugin-name}, {@code plugin-name:id}, or the API form
 * {@code preset:namespace:id}.
 */
record GeneratorSpec(GeneratorSpec.Type type, String plugin, String id) {
    enum Type { NONE, PLUGIN, PRESET }

    /**
     * Empty strings rather than nulls let idOrNull() and toString() work on NONE.
     */
    static final GeneratorSpec NONE = new GeneratorSpec(Type.NONE, "", "");

    /** The prefix marking a generator preset reference. */
    static final String PRESET_PREFIX = "preset:";
    /** Plugin names: letters, digits, underscores, dots, dashes. */
    private static final Pattern PLUGIN = Pattern.compile("[A-Za-z0-9_.\\-]{1,64}");
    /** Preset ids: "namespace:id", lowercase. */
    static final Pattern PRESET_ID = Pattern.compile("[a-z0-9_.\\-]{1,32}:[a-z0-9_./\\-]{1,64}");

    /** Parses "", "none", "vanilla", "plugin[:id]" or "preset:namespace:id". */
    static GeneratorSpec parse(String raw) {
        if (raw == null) return NONE;
        String text = raw.strip();
        if (text.isEmpty() || text.equalsIgnoreCase("none") || text.equalsIgnoreCase("vanilla")) return NONE;
        // The prefix matches in any case, and the id is lowercased before the check, so
        // "PRESET:Foo:Bar" becomes id "foo:bar".
        if (text.regionMatches(true, 0, PRESET_PREFIX, 0, PRESET_PREFIX.length())) {
            String id = text.substring(PRESET_PREFIX.length()).toLowerCase(Locale.ROOT);
            if (!PRESET_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("bad preset id: " + id);
            }
            return new GeneratorSpec(Type.PRESET, "", id);
        }
        int colon = text.indexOf(':');
        String plugin = colon < 0 ? text : text.substring(0, colon);
        String id = colon < 0 ? "" : text.substring(colon + 1);
        // The first ':' separates plugin from id; later colons stay inside the id.
        if (!PLUGIN.matcher(plugin).matches()) {
            throw new IllegalArgumentException("bad plugin name: " + plugin);
        }
        // "plugin:" is refused, while "plugin" alone gives an empty id.
        if (colon >= 0 && id.isBlank()) {
            throw new IllegalArgumentException("empty generator id after ':'");
        }
        return new GeneratorSpec(Type.PLUGIN, plugin, id);
    }

    /** A preset by id alone (without the prefix). */
    static GeneratorSpec preset(String id) {
        // This goes through parse, so it applies the same lowercasing and checks and throws
        // IllegalArgumentException on a bad id.
        return parse(PRESET_PREFIX + id);
    }

    boolean none() { return type == Type.NONE; }

    /** The generator id, or null when absent. */
    String idOrNull() { return id.isEmpty() ? null : id; }

    /** Written form: "", "plugin", "plugin:id" or "preset:namespace:id". */
    @Override
    public String toString() {
        // The PLUGIN and PRESET forms parse back to an equal spec.
        return switch (type) {
            case NONE -> "";
            case PLUGIN -> id.isEmpty() ? plugin : plugin + ":" + id;
            case PRESET -> PRESET_PREFIX + id;
        };
    }
}
