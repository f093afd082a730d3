/* Stand-in of the Paper server API for running the plugin without a server: typed game rules, found by current or legacy name. */
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GameRule<T> {
    private static final Map<String, GameRule<?>> BY_NAME = new LinkedHashMap<>();

    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", "doDaylightCycle", Boolean.class, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", "doWeatherCycle", Boolean.class, true);

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    private GameRule(String name, String legacy, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        BY_NAME.put(name, this);
        BY_NAME.put(legacy, this);
    }

    public String getName() { return name; }
    public Class<T> getType() { return type; }

    /** The value a world starts with (stand-in helper for worlds). */
    public T getDefault() { return defaultValue; }

    public static GameRule<?> getByName(String name) {
        return BY_NAME.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
