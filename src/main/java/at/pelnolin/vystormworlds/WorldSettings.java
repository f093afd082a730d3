/*
 * Holds the desired state of one world and moves it to and from a Bukkit configuration section.
 * read builds an instance from a section: it first checks raw value types, then reads each key
 * with a default, normalizes enumerated strings through choice and timeLock, and adds a message to
 * problems for each rejected value instead of failing. write stores the fields back under the same
 * keys that read consumes, removing optional keys while they hold their default. lockTicks turns a
 * time lock into a clock tick, and next steps through one of the option lists.
 */
package at.pelnolin.vystormworlds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/** Settings describing the desired state of one world. */
final class WorldSettings {

    /**
     * Spawn point read from and written to the single "spawn" key as space-separated text.
     */
    record Spawn(double x, double y, double z, float yaw, float pitch) {
        /**
         * Locale.ROOT keeps '.' as the decimal mark so parse can read the text back. Values are
         * rounded on the way out: Spawn(0.5, 64, -3, 90, 0) becomes "0.50 64.00 -3.00 90.0 0.0".
         */
        String text() {
            return String.format(Locale.ROOT, "%.2f %.2f %.2f %.1f %.1f", x, y, z, yaw, pitch);
        }

        /** @return null when blank, throws on malformed text */
        static Spawn parse(String raw) {
            if (raw == null || raw.isBlank()) return null;
            // Spaces, commas and semicolons in any run count as one separator, so "10, 64;-5"
            // splits into three parts; a part that is not a number makes the parse calls throw
            // NumberFormatException.
            String[] p = raw.strip().split("[ ,;]+");
            if (p.length < 3) throw new IllegalArgumentException("spawn needs x y z");
            double x = Double.parseDouble(p[0]);
            double y = Double.parseDouble(p[1]);
            double z = Double.parseDouble(p[2]);
            // Yaw and pitch are not checked for finiteness here, only the coordinates.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("spawn not finite");
            }
            // Yaw and pitch are optional and default to 0 when only x y z are given.
            return new Spawn(x, y, z,
                    p.length > 3 ? Float.parseFloat(p[3]) : 0f,
                    p.length > 4 ? Float.parseFloat(p[4]) : 0f);
        }
    }

    /** Allowed world names: letters, digits, '_' and '-', up to 40 characters. */
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_\\-]{1,40}");
    /** Group labels: lowercase letters, digits, '_' and '-', up to 32 characters. */
    static final Pattern GROUP = Pattern.compile("[a-z0-9_\\-]{1,32}");

    /**
     * The empty entry means "not set" and is the fallback choice uses for game mode and
     * difficulty; next also cycles through it after the last named mode.
     */
    static final List<String> GAME_MODES = List.of("", "survival", "creative", "adventure", "spectator");
    static final List<String> DIFFICULTIES = List.of("", "peaceful", "easy", "normal", "hard");
    static final List<String> TIME_LOCKS = List.of("off", "day", "noon", "sunset", "night", "midnight");
    static final List<String> WEATHER_LOCKS = List.of("off", "clear", "rain", "thunder");
    static final List<String> PRICE_MODES = List.of("once", "every-visit");

    /**
     * Always matches NAME because the constructor rejects anything else.
     */
    final String name;

    String displayName = "";
    String description = "";
    String icon = "";
    WorldKind kind = WorldKind.NORMAL;
    /**
     * Null when no seed is configured; write then stores an empty string.
     */
    Long seed;
    String generation = "";
    GeneratorSpec generator = GeneratorSpec.NONE;
    String biomeProvider = "";
    boolean structures = true;

    boolean autoload = true;
    boolean serverWorld;
    boolean hidden;
    Spawn spawn;

    String gameMode = "";
    String difficulty = "";
    boolean pvp = true;
    boolean monsters = true;
    boolean animals = true;
    boolean hunger = true;
    boolean fly;
    boolean keepSpawnLoaded;
    String timeLock = "off";
    String weatherLock = "off";
    String respawnWorld = "";

    boolean permission;
    double price;
    String priceMode = "once";
    int playerLimit;
    String group = "default";

    String nether = "";
    String end = "";
    /** Per-world switches that disable the nether / end links. */
    boolean netherDisabled;
    boolean endDisabled;
    boolean rememberPosition = true;

    String reset = "off";
    String resetSeed = "same";
    boolean resetMaintenance;

    int border;
    String borderCenter = "spawn";
    String borderEvent = "off";

    /**
     * Used only as a pair; customHeight is true only when both are set.
     */
    Integer minY;
    Integer height;

    /** Fields that held an invalid value and were corrected / cleared. */
    final List<String> problems = new ArrayList<>();

    /**
     * read passes its name straight here, so an invalid world name throws before any configuration
     * is read.
     */
    WorldSettings(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("invalid world name: " + name);
        }
        this.name = name;
    }

    boolean customHeight() {
        return minY != null && height != null;
    }

    static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    static boolean validGroup(String group) {
        return group != null && GROUP.matcher(group).matches();
    }

    /** What a player sees: the display name when set, otherwise the id. */
    String title() {
        // A blank display name, even one of only spaces, falls back to the id.
        return displayName.isBlank() ? name : displayName;
    }

    // ------------------------------------------------------------------
    //  read / write
    // ------------------------------------------------------------------

    void write(ConfigurationSection s) {
        s.set("display-name", displayName);
        s.set("description", description);
        s.set("icon", icon);
        s.set("type", kind.id());
        // Setting null removes the key, so an empty generation leaves no key behind.
        s.set("generation", generation.isEmpty() ? null : generation);
        // The seed is stored as text and read parses it back with Long.parseLong.
        s.set("seed", seed == null ? "" : seed.toString());
        s.set("generator", generator.toString());
        s.set("biome-provider", biomeProvider);
        s.set("structures", structures);
        s.set("autoload", autoload);
        s.set("server-world", serverWorld);
        s.set("hidden", hidden);
        s.set("spawn", spawn == null ? "" : spawn.text());
        s.set("game-mode", gameMode);
        s.set("difficulty", difficulty);
        s.set("pvp", pvp);
        s.set("monsters", monsters);
        s.set("animals", animals);
        s.set("hunger", hunger);
        s.set("fly", fly);
        s.set("keep-spawn-loaded", keepSpawnLoaded);
        s.set("time-lock", timeLock);
        s.set("weather-lock", weatherLock);
        s.set("respawn-world", respawnWorld);
        s.set("entry.permission", permission);
        s.set("entry.price", price);
        s.set("entry.price-mode", priceMode);
        s.set("entry.player-limit", playerLimit);
        s.set("group", group);
        // Only true is stored; false removes the key, and read then gets false from getBoolean.
        s.set("links.nether-disabled", netherDisabled ? true : null);
        s.set("links.end-disabled", endDisabled ? true : null);
        s.set("links.nether", nether);
        s.set("links.end", end);
        s.set("remember-position", rememberPosition);
        s.set("reset.maintenance-window", resetMaintenance ? true : null);
        // Schedule and reset seed are only kept while a reset schedule is active; with "off" both
        // keys are removed.
        s.set("reset.schedule", reset.equals("off") ? null : reset);
        s.set("reset.seed", reset.equals("off") ? null : resetSeed);
        // A border of 0 means none, and then size, center and event are all removed; center and
        // event are also omitted while they hold their defaults "spawn" and "off".
        s.set("border.size", border > 0 ? border : null);
        s.set("border.center", border > 0 && !borderCenter.equals("spawn") ? borderCenter : null);
        s.set("border.event", border > 0 && !borderEvent.equals("off") ? borderEvent : null);
        // Clearing the whole build-height mapping first removes stale min-y and height values when
        // the custom height has been turned off.
        s.set("build-height", null);
        if (customHeight()) {
            s.set("build-height.min-y", minY);
            s.set("build-height.height", height);
        }
    }

    static WorldSettings read(String name, ConfigurationSection s) {
        WorldSettings w = new WorldSettings(name);
        if (s == null) {
            return w;
        }
        // Keys that must hold a mapping are reported when they hold something else.
        for (String key : List.of("entry", "links", "border", "build-height", "reset")) {
            // These type checks only report; the values are still read below with their defaults,
            // so a wrong type leaves the field at its default.
            if (s.contains(key) && !s.isConfigurationSection(key)) {
                w.problems.add(key + ": expected a mapping");
            }
        }
        for (String key : List.of("structures", "autoload", "server-world", "hidden",
                "pvp", "monsters", "animals", "hunger", "fly", "keep-spawn-loaded",
                "entry.permission", "remember-position", "links.nether-disabled",
                "links.end-disabled", "reset.maintenance-window")) {
            if (s.contains(key) && !s.isBoolean(key)) {
                w.problems.add(key + ": expected true or false");
            }
        }
        // A non-integer here is reported; the value read below comes from getInt with its default.
        for (String key : List.of("entry.player-limit", "border.size")) {
            if (s.contains(key) && !s.isInt(key)) {
                w.problems.add(key + ": expected an integer");
            }
        }
        if (s.contains("entry.price") && !(s.get("entry.price") instanceof Number)) {
            w.problems.add("entry.price: expected a number");
        }
        w.displayName = s.getString("display-name", "");
        w.description = s.getString("description", "");
        w.icon = s.getString("icon", "");

        // A missing type reads as "normal"; an unknown one is reported and kind stays NORMAL.
        WorldKind kind = WorldKind.parse(s.getString("type", "normal"));
        if (kind == null) {
            w.problems.add("type: " + s.getString("type"));
        } else {
            w.kind = kind;
        }
        w.generation = s.getString("generation", "");
        String seed = s.getString("seed", "");
        // A blank seed leaves seed null; unparsable text such as "abc" is reported and also leaves
        // it null.
        if (seed != null && !seed.isBlank()) {
            try {
                w.seed = Long.parseLong(seed.strip());
            } catch (NumberFormatException bad) {
                w.problems.add("seed: " + seed);
            }
        }
        try {
            w.generator = GeneratorSpec.parse(s.getString("generator", ""));
        } catch (IllegalArgumentException bad) {
            // The raw generator text is kept in a PLUGIN spec named "<invalid>" instead of being
            // dropped.
            w.generator = new GeneratorSpec(GeneratorSpec.Type.PLUGIN, "<invalid>",
                    s.getString("generator", ""));
            w.problems.add("generator: " + bad.getMessage());
        }
        w.biomeProvider = s.getString("biome-provider", "");
        w.structures = s.getBoolean("structures", true);

        w.autoload = s.getBoolean("autoload", true);
        w.serverWorld = s.getBoolean("server-world", false);
        w.hidden = s.getBoolean("hidden", false);
        try {
            w.spawn = Spawn.parse(s.getString("spawn", ""));
        } catch (RuntimeException bad) {
            w.problems.add("spawn: " + s.getString("spawn"));
        }

        w.gameMode = choice(w, "game-mode", s.getString("game-mode", ""), GAME_MODES, "");
        w.difficulty = choice(w, "difficulty", s.getString("difficulty", ""), DIFFICULTIES, "");
        w.pvp = s.getBoolean("pvp", true);
        w.monsters = s.getBoolean("monsters", true);
        w.animals = s.getBoolean("animals", true);
        w.hunger = s.getBoolean("hunger", true);
        w.fly = s.getBoolean("fly", false);
        w.keepSpawnLoaded = s.getBoolean("keep-spawn-loaded", false);
        // Time locks go through their own check because, besides the named locks, a numeric tick
        // is also accepted.
        w.timeLock = timeLock(w, s.getString("time-lock", "off"));
        w.weatherLock = choice(w, "weather-lock", s.getString("weather-lock", "off"),
                WEATHER_LOCKS, "off");
        w.respawnWorld = s.getString("respawn-world", "");

        w.permission = s.getBoolean("entry.permission", false);
        double price = s.getDouble("entry.price", 0.0);
        // NaN, infinities and negatives are reported and replaced by 0, e.g. -5 records
        // "entry.price: -5.0" and the price becomes 0.0.
        if (!Double.isFinite(price) || price < 0) {
            w.problems.add("entry.price: " + price);
            price = 0.0;
        }
        w.price = price;
        w.priceMode = choice(w, "entry.price-mode", s.getString("entry.price-mode", "once"),
                PRICE_MODES, "once");
        // Negative limits are clamped to 0, e.g. -3 becomes 0, and the next check reports them.
        w.playerLimit = Math.max(0, s.getInt("entry.player-limit", 0));
        if (s.getInt("entry.player-limit") < 0) {
            w.problems.add("entry.player-limit: expected a nonnegative limit");
        }
        String group = s.getString("group", "default");
        // An invalid group such as "My Group" is reported and the field keeps "default".
        if (validGroup(group)) {
            w.group = group;
        } else {
            w.problems.add("group: " + group);
        }

        w.netherDisabled = s.getBoolean("links.nether-disabled");
        w.endDisabled = s.getBoolean("links.end-disabled");
        w.nether = s.getString("links.nether", "");
        w.end = s.getString("links.end", "");
        w.rememberPosition = s.getBoolean("remember-position", true);
        w.resetMaintenance = s.getBoolean("reset.maintenance-window");
        ResetSchedule schedule = ResetSchedule.parse(s.getString("reset.schedule", "off"));
        if (schedule == null) {
            w.problems.add("reset.schedule: " + s.getString("reset.schedule"));
        } else {
            w.reset = schedule.text();
        }
        String resetSeedText = s.getString("reset.seed", "same");
        // Matching ignores case, so "RANDOM" is accepted and stored as "random"; any other text is
        // reported and becomes "same".
        if (!"random".equalsIgnoreCase(resetSeedText) && !"same".equalsIgnoreCase(resetSeedText)) {
            w.problems.add("reset.seed: " + resetSeedText);
        }
        w.resetSeed = "random".equalsIgnoreCase(resetSeedText) ? "random" : "same";

        int borderSize = s.getInt("border.size", 0);
        // 0 means no border; sizes from 1 to 15 or above 59999968 are reported and border stays 0,
        // e.g. 10 records "border.size: 10".
        if (borderSize != 0 && (borderSize < 16 || borderSize > 59999968)) {
            w.problems.add("border.size: " + borderSize);
        } else {
            w.border = borderSize;
        }
        String center = s.getString("border.center", "spawn");
        // A center that BorderEvents.center returns null for is reported, and the field keeps
        // "spawn".
        if (BorderEvents.center(center, null) == null) {
            w.problems.add("border.center: " + center);
        } else {
            // "Spawn" in any case is normalized to "spawn"; any other accepted center is stored
            // stripped.
            w.borderCenter = center.strip().equalsIgnoreCase("spawn") ? "spawn" : center.strip();
        }
        ResetSchedule borderSchedule = ResetSchedule.parse(s.getString("border.event", "off"));
        if (borderSchedule == null) {
            w.problems.add("border.event: " + s.getString("border.event"));
        } else {
            w.borderEvent = borderSchedule.text();
        }

        // Both keys must be integers to take effect; if only one is set, or either has another
        // type, and the build-height key exists, the pair is reported and left null.
        if (s.isInt("build-height.min-y") && s.isInt("build-height.height")) {
            w.minY = s.getInt("build-height.min-y");
            w.height = s.getInt("build-height.height");
        } else if (s.contains("build-height")) {
            w.problems.add("build-height: needs min-y and height");
        }
        return w;
    }

    private static String choice(WorldSettings w, String key, String value,
                                 List<String> allowed, String fallback) {
        // Input is stripped and lowercased before the list lookup, so " Creative " yields
        // "creative", while the problem message keeps the original text; a null value is checked
        // as "".
        String v = value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
        if (allowed.contains(v)) {
            return v;
        }
        w.problems.add(key + ": " + value);
        return fallback;
    }

    private static String timeLock(WorldSettings w, String value) {
        String v = value == null ? "off" : value.strip().toLowerCase(Locale.ROOT);
        if (TIME_LOCKS.contains(v)) {
            return v;
        }
        // A numeric tick such as "6000" is kept as text; "24000" or "-1" fails and falls back to
        // "off".
        if (lockTicks(v) >= 0) {
            return v;
        }
        w.problems.add("time-lock: " + value);
        return "off";
    }

    /** @return the tick a lock keeps the clock at, or -1 when the lock is off or invalid */
    static long lockTicks(String lock) {
        if (lock == null) {
            return -1;
        }
        // Named locks map to fixed ticks; any other string is read as a tick in the range 0 to
        // 23999, e.g. "23999" gives 23999 and "24000" gives -1.
        return switch (lock) {
            case "off", "" -> -1;
            case "day" -> 1_000L;
            case "noon" -> 6_000L;
            case "sunset" -> 12_000L;
            case "night" -> 13_000L;
            case "midnight" -> 18_000L;
            default -> {
                try {
                    long t = Long.parseLong(lock);
                    yield t >= 0 && t < 24_000 ? t : -1;
                } catch (NumberFormatException bad) {
                    yield -1;
                }
            }
        };
    }

    /**
     * Returns the option after current and wraps around, e.g. "thunder" in WEATHER_LOCKS is at
     * index 3 and (3 + 1) % 4 gives "off". An unknown current has index -1, so the first option is
     * returned.
     */
    static String next(List<String> options, String current) {
        int index = options.indexOf(current);
        return options.get((index + 1) % options.size());
    }
}
