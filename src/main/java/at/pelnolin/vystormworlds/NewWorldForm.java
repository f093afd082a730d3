/*
 * Holds the fields of a new-world form and merges submitted values into it. It turns the fields
 * into the token list and pasteable command that CreateRequest.parse understands, and validates
 * them. Values arrive as loose map entries through with and are normalised by the compact
 * constructor. check runs local field checks, then CreateRequest.parse, then the caller's name
 * check. The record is immutable, so every edit returns a new form.
 */
package at.pelnolin.vystormworlds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

record NewWorldForm(String name, String type, String generator, String generatorId,
                    String seed, boolean structures, boolean nether, boolean end,
                    String group, String minY, String height, String biomes) {

    static final String HEIGHT_FIELD = "min-y";

    /**
     * Text fields are stripped and null becomes empty. A blank type becomes normal and is
     * lowercased, and a blank generator becomes none, so tokens never sees either empty.
     */
    NewWorldForm {
        name = clean(name);
        type = clean(type).isEmpty() ? "normal" : clean(type).toLowerCase(Locale.ROOT);
        generator = clean(generator).isEmpty() ? "none" : clean(generator);
        generatorId = clean(generatorId);
        seed = clean(seed);
        group = clean(group);
        minY = clean(minY);
        height = clean(height);
        biomes = clean(biomes);
    }

    static NewWorldForm defaults(String group) {
        return new NewWorldForm("", "normal", "none", "", "", true, false, false, group, "", "", "");
    }

    private static String clean(String s) { return s == null ? "" : s.strip(); }

    /**
     * Keys missing from the map keep the current value, so a partial submission changes only the
     * fields it names.
     */
    NewWorldForm with(Map<String, ?> values) {
        return new NewWorldForm(
                text(values, "name", name),
                text(values, "type", type),
                text(values, "generator", generator),
                text(values, "generator-id", generatorId),
                text(values, "seed", seed),
                bool(values, "structures", structures),
                bool(values, "nether", nether),
                bool(values, "end", end),
                text(values, "group", group),
                number(values, "min-y", minY),
                number(values, "height", height),
                text(values, "biomes", biomes));
    }

    private static String text(Map<String, ?> m, String k, String current) {
        Object v = m.get(k);
        return v == null ? current : v.toString();
    }

    private static boolean bool(Map<String, ?> m, String k, boolean current) {
        Object v = m.get(k);
        if (v instanceof Boolean b) return b;
        if (v == null) return current;
        // Strings such as "TRUE" are lowercased and read by Properties.bool; a value it cannot
        // read keeps the current flag.
        Boolean parsed = Properties.bool(v.toString().toLowerCase(Locale.ROOT));
        return parsed == null ? current : parsed;
    }

    private static String number(Map<String, ?> m, String k, String current) {
        Object v = m.get(k);
        if (v == null) return current;
        // A whole number loses its fraction, e.g. Double 64.0 becomes "64", while -0.5 stays
        // "-0.5".
        if (v instanceof Number n) return n.doubleValue() == Math.rint(n.doubleValue())
                ? Long.toString(n.longValue()) : n.toString();
        return v.toString();
    }

    /** The form fields as the token list that CreateRequest.parse understands. */
    List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        tokens.add(type);
        // A preset ignores generatorId: "preset:flat" with id "x" gives generator:preset:flat,
        // while generator "gen" with id "x" gives generator:gen:x.
        if (!generator.isEmpty() && !generator.equals("none")) {
            tokens.add("generator:" + generator
                    + (generatorId.isEmpty() || generator.startsWith("preset:") ? "" : ":" + generatorId));
        } else if (!generatorId.isEmpty()) {
            tokens.add("generator:" + generatorId);
        }
        if (!biomes.isEmpty()) tokens.add("biomes:" + biomes);
        if (!seed.isEmpty()) tokens.add("seed:" + seed);
        // Only departures from the defaults are emitted, so structures appear only when turned
        // off.
        if (!structures) tokens.add("structures:false");
        if (nether) tokens.add("with-nether");
        if (end) tokens.add("with-end");
        if (!group.isEmpty()) tokens.add("group:" + group);
        if (!minY.isEmpty()) tokens.add("min-y:" + minY);
        if (!height.isEmpty()) tokens.add("height:" + height);
        return tokens;
    }

    /** Render a pasteable /worlds command. */
    String command() {
        return "/worlds create " + (name.isEmpty() ? "NAME" : name.toLowerCase(Locale.ROOT))
                + " " + String.join(" ", tokens());
    }

    record Check(String field, String error, String token, CreateRequest request) {
        boolean ok() { return error == null; }
    }

    /**
     * Validate the assembled form without side effects. Build-shape errors come from
     * CreateRequest; height fields are refused unless buildHeight is set.
     */
    Check check(String defaultGroup, boolean buildHeight,
                Function<String, String> nameProblem) {
        String lower = name.toLowerCase(Locale.ROOT);
        // The order of checks decides which single error is reported. The 32-character limit
        // applies to the name as typed.
        if (name.isEmpty() || name.length() > 32 || !WorldSettings.validName(lower)) {
            return new Check("name", "bad-name", name, null);
        }
        if (WorldKind.parse(type) == null) {
            return new Check("type", "bad-option", type, null);
        }
        if (seed.contains(" ")) {
            return new Check("seed", "bad-option", "seed:" + seed, null);
        }
        // When buildHeight is false, any height value is refused, reported on the min-y field,
        // even if it is valid.
        if ((!minY.isEmpty() || !height.isEmpty()) && !buildHeight) {
            return new Check("min-y", "feature-off", "", null);
        }
        CreateRequest.Parsed parsed = CreateRequest.parse(lower, tokens(), defaultGroup);
        if (parsed.error() != null) {
            return new Check(fieldOf(parsed.error(), parsed.token()), parsed.error(), parsed.token(), null);
        }
        String problem = nameProblem.apply(lower);
        // Companion worlds are checked under their own names, e.g. "arena" also checks
        // "arena_nether" and "arena_the_end"; the first problem found wins.
        if (problem == null && nether) problem = nameProblem.apply(lower + "_nether");
        if (problem == null && end) problem = nameProblem.apply(lower + "_the_end");
        if (problem != null) return new Check("name", problem, lower, null);
        return new Check(null, null, null, parsed.request());
    }

    /**
     * Maps a parse error back to the form field to highlight, trying height, group, seed, biomes
     * and generator in turn and falling back to type; e.g. bad-option with token "seed:abc" gives
     * seed.
     */
    static String fieldOf(String error, String token) {
        String t = token == null ? "" : token.toLowerCase(Locale.ROOT);
        if (error.startsWith("height") || t.startsWith(HEIGHT_FIELD) || t.startsWith("height")) return HEIGHT_FIELD;
        if (error.equals("bad-group") || t.startsWith("group:")) return "group";
        if (t.startsWith("seed:")) return "seed";
        if (t.startsWith("biomes:")) return "biomes";
        if (t.startsWith("generator:")) return "generator";
        if (error.equals("links-overworld")) return "type";
        return "type";
    }
}
