/*
 * Names the config.yml paths of each optional system and answers whether one is on, with absent
 * keys counting as on. It derives the message keys for a switch's label and description from its
 * path. It also maps world properties to the switch that governs them, so that edits can be
 * refused while that switch is off.
 */
package at.pelnolin.vystormworlds;

import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Which optional systems are switched on in config.yml, and the config paths
 * the plugin knows about.
 */
final class Features {

    // Paths are kept as constants so the table, the editor and the code share
    // this list.
    static final String RESETS = "reset.enabled";
    /** Automatic border events — what {@link BorderEvents} consults. */
    static final String BORDER_EVENTS = "border-events.enabled";
    static final String TEMPLATES = "templates.enabled";
    static final String BUILD_HEIGHT = "build-height.enabled";
    static final String MANAGEMENT = "management.enabled";
    static final String SELECTOR = "selector.enabled";
    static final String FAVORITES = "favorites.enabled";
    static final String SAFE_SPOT = "teleport.safe-spot.enabled";
    static final String PORTALS = "portals.enabled";
    static final String BORDER = "border.enabled";
    static final String WORLD_RULES = "world-rules.enabled";
    static final String ENTRY_RULES = "entry-rules.enabled";
    static final String ADMIN_MENU = "admin-menu.enabled";
    static final String TUTORIAL = "tutorial.enabled";
    static final String RANKINGS = "rankings.enabled";
    static final String AUDIT = "audit.enabled";

    /** Message keys shared by the labels and the lines. */
    static final String OFF = "feature-off";
    static final String NEEDS = "feature-needs";

    /** Every feature switch this plugin understands. */
    static final List<String> SWITCHES = List.of(MANAGEMENT,
            "groups.enabled", SELECTOR, FAVORITES, SAFE_SPOT, PORTALS, WORLD_RULES,
            ENTRY_RULES, BORDER, BORDER_EVENTS, RESETS, TEMPLATES, BUILD_HEIGHT, ADMIN_MENU, AUDIT,
            RANKINGS, TUTORIAL);

    /** Top-level config keys. */
    static final List<String> TOP_LEVEL = List.of("autoload", "adopt-loaded-worlds", "arrival-title");
    /** Further declared config paths that are not feature switches. */
    static final List<String> DECLARED = List.of("groups.notify", "teleport.return-to-last-position",
            "portals.sync-vystorm-portals", "respawn.same-world", "delete.backup",
            "selector.show-locked", "groups.new-family", "reset.notify-success",
            "entry-rules.allow-without-economy");

    /**
     * The description key for a switch, derived from its path without the
     * {@code .enabled} suffix.
     */
    static String descriptionKey(String path) {
        // E.g. teleport.safe-spot.enabled becomes features.teleport-safe-spot; a path without the
        // suffix keeps its full text, with dots turned into dashes.
        String subject = path.endsWith(".enabled") ? path.substring(0, path.length() - ".enabled".length()) : path;
        return "features." + subject.replace('.', '-');
    }

    /** The label key for a switch. */
    static String labelKey(String path) {
        // Reuses the description key's subject, e.g. border-events.enabled gives
        // feature-names.border-events.
        return "feature-names." + descriptionKey(path).substring("features.".length());
    }

    private Features() {}

    /** Missing means on; no config at all means on too. */
    static boolean on(ConfigurationSection config, String key) {
        // getBoolean with a default of true makes a missing key read as on.
        return config == null || config.getBoolean(key, true);
    }

    /** The feature switch that governs a world property, if any. */
    static String switchOf(String property) {
        // A null property becomes empty and so maps to no switch; matching ignores case.
        return switch (property == null ? "" : property.toLowerCase(Locale.ROOT)) {
            case "reset", "reset-seed" -> RESETS;
            case "border-event" -> BORDER_EVENTS;
            default -> null;
        };
    }

    /**
     * Whether an edit must be refused: while the property's switch is off, only
     * a value equal to the current one passes. With the switch on, nothing is
     * blocked.
     */
    static boolean blocks(ConfigurationSection config, WorldSettings worldSettings,
                          String property, String value) {
        String key = switchOf(property);
        // With no governing switch, or with the switch on, the edit passes.
        if (key == null || on(config, key)) return false;
        String current = Properties.get(worldSettings, property.toLowerCase(Locale.ROOT));
        // E.g. with reset.enabled false, setting reset to its current value, in any case and with
        // surrounding spaces, passes; any other value, or null, is refused.
        return value == null || !value.strip().equalsIgnoreCase(current);
    }
}
