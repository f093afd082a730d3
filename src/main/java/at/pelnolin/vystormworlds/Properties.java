/*
 * Reads and writes the user-editable properties of a world's settings by key. set normalises the
 * raw text, checks it against each key's own rules and returns null on success or a message key
 * naming the problem, leaving the settings unchanged on failure. get turns each field back into
 * the text form set accepts, and KEYS with suggestions lists the keys and sample values.
 */
package at.pelnolin.vystormworlds;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.bukkit.Material;

final class Properties {
    /**
     * The keys that set and get understand.
     */
    static final List<String> KEYS = List.of(
            "display-name", "description", "icon", "game-mode", "difficulty", "pvp", "monsters",
            "animals", "hunger", "fly", "keep-spawn-loaded", "autoload", "hidden", "time-lock",
            "weather-lock", "respawn-world", "permission", "price", "price-mode", "player-limit",
            "group", "nether", "end", "remember-position", "reset", "reset-seed", "border",
            "border-center", "border-event");

    /**
     * Sample values for a key; free-form keys such as price, player-limit or group get an empty
     * list.
     */
    static List<String> suggestions(String key) {
        return switch (key) {
            case "game-mode" -> List.of("none", "survival", "creative", "adventure", "spectator");
            case "difficulty" -> List.of("none", "peaceful", "easy", "normal", "hard");
            case "time-lock" -> List.of("off", "day", "noon", "sunset", "night", "midnight", "6000");
            case "weather-lock" -> WorldSettings.WEATHER_LOCKS;
            case "price-mode" -> WorldSettings.PRICE_MODES;
            case "pvp", "monsters", "animals", "hunger", "fly", "keep-spawn-loaded", "autoload",
                 "hidden", "permission", "remember-position" -> List.of("true", "false");
            // Only none is suggested, although set also accepts vanilla or any existing world
            // name.
            case "respawn-world" -> List.of("none");
            case "nether", "end" -> List.of("none", "auto");
            case "reset" -> List.of("off", "daily 04:00", "weekly mon 04:00", "every 3 days 04:00");
            case "reset-seed" -> List.of("same", "random");
            case "border" -> List.of("off", "1000", "2000", "5000");
            case "border-center" -> List.of("spawn", "0 0");
            case "border-event" -> List.of("off", "daily 20:00", "weekly sat 18:00");
            case "icon" -> List.of("grass_block", "netherrack", "end_stone", "diamond_pickaxe", "map");
            default -> List.of();
        };
    }

    private Properties() {
    }

    /**
     * worldExists is asked whether a named world is known; it is used by respawn-world, nether and
     * end.
     */
    static String set(WorldSettings w, String key, String raw, Predicate<String> worldExists) {
        String value = raw == null ? "" : raw.strip();
        String lower = value.toLowerCase(Locale.ROOT);
        // Reads as empty, or none, or off for any key not ending in -lock. The two lock keys store
        // off literally rather than clearing a value.
        boolean none = lower.isEmpty() || lower.equals("none") || lower.equals("off") && !key.endsWith("-lock");
        switch (key) {
            case "display-name" -> {
                if (value.length() > 64) return "bad-value";
                w.displayName = value;
            }
            case "description" -> {
                if (value.length() > 120) return "bad-value";
                w.description = value;
            }
            case "icon" -> {
                if (none) {
                    w.icon = "";
                    return null;
                }
                Material material = Material.matchMaterial(value);
                // matchMaterial must give something that is an item and not air; the stored form
                // is the lower-case constant name, e.g. grass_block.
                if (material == null || !material.isItem() || material.isAir()) return "bad-value";
                w.icon = material.name().toLowerCase(Locale.ROOT);
            }
            case "game-mode" -> {
                String v = none ? "" : lower;
                if (!WorldSettings.GAME_MODES.contains(v)) return "bad-value";
                w.gameMode = v;
            }
            case "difficulty" -> {
                String v = none ? "" : lower;
                if (!WorldSettings.DIFFICULTIES.contains(v)) return "bad-value";
                w.difficulty = v;
            }
            // All of these share bool, so yes, on, 1, ja and an count as true, and no, off, 0,
            // nein and aus count as false.
            case "pvp", "monsters", "animals", "hunger", "fly", "keep-spawn-loaded", "autoload", "hidden", "permission", "remember-position" -> {
                Boolean b = bool(lower);
                if (b == null) return "bad-value";
                switch (key) {
                    case "pvp" -> w.pvp = b;
                    case "monsters" -> w.monsters = b;
                    case "animals" -> w.animals = b;
                    case "hunger" -> w.hunger = b;
                    case "fly" -> w.fly = b;
                    case "keep-spawn-loaded" -> w.keepSpawnLoaded = b;
                    case "autoload" -> w.autoload = b;
                    case "hidden" -> w.hidden = b;
                    case "permission" -> w.permission = b;
                    default -> w.rememberPosition = b;
                }
            }
            case "time-lock" -> {
                String v = lower.isEmpty() ? "off" : lower;
                // Any value is accepted if it is a listed lock or if lockTicks gives a
                // non-negative result for it.
                if (!WorldSettings.TIME_LOCKS.contains(v) && WorldSettings.lockTicks(v) < 0) return "bad-value";
                w.timeLock = v;
            }
            case "weather-lock" -> {
                String v = lower.isEmpty() ? "off" : lower;
                if (!WorldSettings.WEATHER_LOCKS.contains(v)) return "bad-value";
                w.weatherLock = v;
            }
            case "respawn-world" -> {
                if (none) w.respawnWorld = "";
                else if (lower.equals("vanilla")) w.respawnWorld = "vanilla";
                else if (!worldExists.test(value)) return "unknown-world";
                else w.respawnWorld = value;
            }
            case "nether", "end" -> {
                // auto clears the explicit link unless a world is actually named auto, in which
                // case it is treated as a world name.
                if (none || lower.equals("auto") && !worldExists.test(value)) {
                    // none or off disables the dimension, an empty value only clears the explicit
                    // name, and auto leaves it enabled so the conventional name can be used.
                    boolean disabled = none && !lower.isEmpty();
                    if (key.equals("nether")) {
                        w.nether = "";
                        w.netherDisabled = disabled;
                    } else {
                        w.end = "";
                        w.endDisabled = disabled;
                    }
                } else if (value.equalsIgnoreCase(w.name) || !worldExists.test(value)) return "unknown-world";
                else if (key.equals("nether")) {
                    w.nether = value;
                    w.netherDisabled = false;
                } else {
                    w.end = value;
                    w.endDisabled = false;
                }
            }
            case "price" -> {
                try {
                    // A comma is read as a decimal point, so 12,5 becomes 12.5.
                    double price = Double.parseDouble(value.replace(',', '.'));
                    // Rejects NaN, infinity, negative prices and anything above one trillion.
                    if (!Double.isFinite(price) || price < 0 || price > 1_000_000_000_000D) return "bad-value";
                    w.price = price;
                } catch (NumberFormatException bad) {
                    return "bad-value";
                }
            }
            case "price-mode" -> {
                if (!WorldSettings.PRICE_MODES.contains(lower)) return "bad-value";
                w.priceMode = lower;
            }
            case "player-limit" -> {
                try {
                    // none means 0; values from 0 to 10000 are accepted.
                    int limit = none ? 0 : Integer.parseInt(value);
                    if (limit < 0 || limit > 10_000) return "bad-value";
                    w.playerLimit = limit;
                } catch (NumberFormatException bad) {
                    return "bad-value";
                }
            }
            case "group" -> {
                if (!WorldSettings.validGroup(lower)) return "bad-group";
                w.group = lower;
            }
            case "reset" -> {
                ResetSchedule s = ResetSchedule.parse(value);
                if (s == null) return "bad-reset";
                // A world with a custom height may only get a new, non-off reset schedule when
                // resetMaintenance is set; keeping the current schedule or switching it off is
                // always allowed.
                if (w.customHeight() && s.kind() != ResetSchedule.Kind.OFF
                        && !s.text().equals(w.reset) && !w.resetMaintenance) return "reset-maintenance";
                // Server worlds may only have the off schedule.
                if (w.serverWorld && s.kind() != ResetSchedule.Kind.OFF) return "server-world";
                w.reset = s.text();
            }
            case "reset-seed" -> {
                if (!lower.equals("same") && !lower.equals("random")) return "bad-value";
                w.resetSeed = lower;
            }
            case "border" -> {
                if (none) {
                    w.border = 0;
                    return null;
                }
                try {
                    // Underscores are stripped, so 5_000 becomes 5000; sizes from 16 to 59999968
                    // are allowed, and 0 means no border.
                    int size = Integer.parseInt(value.replace("_", ""));
                    if (size < 16 || size > 59_999_968) return "bad-value";
                    w.border = size;
                } catch (NumberFormatException bad) {
                    return "bad-value";
                }
            }
            case "border-center" -> {
                if (lower.isEmpty() || lower.equals("spawn")) {
                    w.borderCenter = "spawn";
                    return null;
                }
                // Accepted only if BorderEvents.center can parse it; the raw text is stored, not a
                // normalised form.
                if (BorderEvents.center(value, null) == null) return "bad-value";
                w.borderCenter = value;
            }
            case "border-event" -> {
                // Uses the same schedule grammar and error key as reset, with no world
                // restrictions.
                ResetSchedule s = ResetSchedule.parse(value);
                if (s == null) return "bad-reset";
                w.borderEvent = s.text();
            }
            default -> {
                return "unknown-property";
            }
        }
        return null;
    }

    /**
     * Returns null for anything not listed, which callers report as bad-value.
     */
    static Boolean bool(String value) {
        return switch (value) {
            case "true", "yes", "on", "1", "ja", "an" -> true;
            case "false", "no", "off", "0", "nein", "aus" -> false;
            default -> null;
        };
    }

    /**
     * Unknown keys yield an empty string.
     */
    static String get(WorldSettings w, String key) {
        return switch (key) {
            case "display-name" -> w.displayName;
            case "description" -> w.description;
            case "icon" -> w.icon;
            case "game-mode" -> w.gameMode.isEmpty() ? "none" : w.gameMode;
            case "difficulty" -> w.difficulty.isEmpty() ? "none" : w.difficulty;
            case "pvp" -> Boolean.toString(w.pvp);
            case "monsters" -> Boolean.toString(w.monsters);
            case "animals" -> Boolean.toString(w.animals);
            case "hunger" -> Boolean.toString(w.hunger);
            case "fly" -> Boolean.toString(w.fly);
            case "keep-spawn-loaded" -> Boolean.toString(w.keepSpawnLoaded);
            case "autoload" -> Boolean.toString(w.autoload);
            case "hidden" -> Boolean.toString(w.hidden);
            case "time-lock" -> w.timeLock;
            case "weather-lock" -> w.weatherLock;
            case "respawn-world" -> w.respawnWorld.isEmpty() ? "none" : w.respawnWorld;
            case "permission" -> Boolean.toString(w.permission);
            // Always two decimals with a dot, e.g. 12.5 becomes 12.50.
            case "price" -> String.format(Locale.ROOT, "%.2f", w.price);
            case "price-mode" -> w.priceMode;
            case "player-limit" -> Integer.toString(w.playerLimit);
            case "group" -> w.group;
            // A disabled link shows off, and an empty name shows none.
            case "nether" -> w.netherDisabled ? "off" : w.nether.isEmpty() ? "none" : w.nether;
            case "end" -> w.endDisabled ? "off" : w.end.isEmpty() ? "none" : w.end;
            case "remember-position" -> Boolean.toString(w.rememberPosition);
            case "reset" -> w.reset;
            case "reset-seed" -> w.resetSeed;
            // A border of 0 shows off.
            case "border" -> w.border > 0 ? Integer.toString(w.border) : "off";
            case "border-center" -> w.borderCenter;
            case "border-event" -> w.borderEvent;
            default -> "";
        };
    }

    /**
     * The value as the nether and end controls offer it: auto for a link left to the conventional
     * name (read as none) and none for a disabled one (read as off). Other keys keep their value.
     */
    static String choice(String key, String value) {
        if (!key.equals("nether") && !key.equals("end")) return value;
        return value.equals("none") ? "auto" : value.equals("off") ? "none" : value;
    }
}
