/*
 * Builds the admin settings section that edits one world's properties and opens it for a chosen
 * world. open records the player's choice in SELECTED before opening, and every getter, setter and
 * the save callback resolve the world through selected, falling back to the player's current
 * world. Each property key becomes a toggle, a choice or a text setting, and every edit passes
 * through apply, which returns null on success or a localized message (or its reference)
 * explaining the refusal.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._uiMethods.settings.Setting;
import Vystorm.vystorm_core._uiMethods.settings.SettingsSection;
import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

final class WorldSection {
    static final String ID = "world";

    /**
     * Player UUID to chosen world name; open overwrites entries and nothing here removes them, and
     * a name no longer registered falls back to the player's own world.
     */
    private static final Map<UUID, String> SELECTED = new HashMap<>();
    /**
     * Keys here become toggles read with Boolean.parseBoolean, so any stored value other than
     * "true" shows as off.
     */
    private static final List<String> TOGGLES = List.of("pvp", "monsters", "animals", "hunger", "fly",
            "keep-spawn-loaded", "autoload", "hidden", "permission", "remember-position");
    /**
     * Option lists for choice settings; the first entry is shown whenever the stored value is not
     * among them.
     */
    private static final Map<String, List<String>> CHOICES = Map.of(
            "game-mode", List.of("none", "survival", "creative", "adventure", "spectator"),
            "difficulty", List.of("none", "peaceful", "easy", "normal", "hard"),
            "time-lock", WorldSettings.TIME_LOCKS,
            "weather-lock", WorldSettings.WEATHER_LOCKS,
            "price-mode", WorldSettings.PRICE_MODES);

    private WorldSection() {
    }

    private static WorldSettings selected(FullMode plugin, Player player) {
        String name = SELECTED.get(player.getUniqueId());
        WorldSettings w = name == null ? null : plugin.registry().get(name);
        // May still return null when the player's current world has no settings, which every
        // caller checks.
        return w != null ? w : plugin.settings(player.getWorld());
    }

    static void register(FullMode plugin) {
        Lang lang = plugin.lang();
        List<Setting> settings = new ArrayList<>();
        for (String key : Properties.KEYS) {
            // Language keys are "w-" plus the property key, with keep-spawn-loaded and
            // remember-position shortened to w-keep-spawn and w-remember.
            String name = "w-" + (key.equals("keep-spawn-loaded") ? "keep-spawn"
                    : key.equals("remember-position") ? "remember" : key);
            var label = lang.ref(name);
            var description = lang.ref(name + "-desc");
            if (TOGGLES.contains(key)) {
                settings.add(Setting.toggle(key, label, description,
                        p -> {
                            WorldSettings w = selected(plugin, p);
                            return w != null && Boolean.parseBoolean(Properties.get(w, key));
                        },
                        (p, value) -> apply(plugin, p, key, Boolean.toString(value))));
            } else if (CHOICES.containsKey(key)) {
                LinkedHashMap<String, String> options = new LinkedHashMap<>();
                for (String option : CHOICES.get(key)) {
                    options.put(option, option);
                }
                settings.add(Setting.choice(key, label, description, options,
                        p -> {
                            WorldSettings w = selected(plugin, p);
                            String value = w == null ? CHOICES.get(key).getFirst() : Properties.get(w, key);
                            // Falls back to the first option both with no world and with an
                            // unknown stored value, so an unrecognised game mode displays as none.
                            return options.containsKey(value) ? value : CHOICES.get(key).getFirst();
                        },
                        (p, value) -> apply(plugin, p, key, value)));
            } else {
                // Description allows 120 characters, every other text property 64.
                settings.add(Setting.text(key, label, description, key.equals("description") ? 120 : 64,
                        p -> {
                            WorldSettings w = selected(plugin, p);
                            String value = w == null ? "" : Properties.get(w, key);
                            // The stored placeholder "none" appears as an empty field.
                            return value.equals("none") ? "" : value;
                        },
                        (p, value) -> apply(plugin, p, key, value)));
            }
        }
        plugin.core().settings().register(plugin.owner(), SettingsSection.server("world",
                lang.ref("section-title"),
                lang.ref("section-desc"), "vystormworlds.admin",
                settings, p -> {
                    WorldSettings w = selected(plugin, p);
                    if (w != null) {
                        // The save callback only reports; if changed(w) is false the player is
                        // asked to retry and no audit entry is written.
                        if (!plugin.menus().actions().changed(w)) {
                            plugin.lang().send(p, "save-retry");
                            return;
                        }
                        plugin.audit(p, w.name, "/worlds settings " + w.name + " (applied)");
                        plugin.lang().send(p, "section-saved", "world", w.name);
                    }
                }));
    }

    private static String apply(FullMode plugin, Player player, String key, String value) {
        WorldSettings w = selected(plugin, player);
        if (w == null) {
            return plugin.lang().ref("section-no-world");
        }
        // While the registry reports an error every edit is refused before any check or write.
        if (plugin.registry().error() != null) {
            return plugin.lang().ref("save-retry");
        }
        // The shared feature gate can block this change as well.
        if (Features.blocks(plugin.owner().getConfig(), w, key, value)) {
            return plugin.lang().ref("feature-off");
        }
        // The predicate tells Properties.set whether a world name is already registered or loaded;
        // a non-null error is a language key, filled like /worlds set fills it.
        String error = Properties.set(w, key, value,
                name -> plugin.registry().contains(name) || WorldManager.loaded(name) != null);
        return error == null ? null : plugin.lang().plain(player, error, "key", key, "value", value,
                "world", error.equals("server-world") ? w.name : value);
    }

    static void open(FullMode plugin, Player player, String world) {
        // Stored before opening so the section's getters read the requested world.
        SELECTED.put(player.getUniqueId(), world);
        plugin.lang().send(player, "section-editing", "world", world);
        try {
            // Falls back to the plugin's own world menu both when the section cannot be opened and
            // when opening throws.
            if (!plugin.core().settings().openSection(player,
                    plugin.owner().getName().toLowerCase(Locale.ROOT) + ":world")) {
                plugin.menus().world(player, world);
            }
        } catch (RuntimeException failure) {
            plugin.menus().world(player, world);
        }
    }
}
