/* Stand-in of the Paper server API for running the plugin without a server: a section of a configuration, addressed by dotted paths. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    /** Keys in insertion (file) order; with deep also the dotted paths below nested sections. */
    Set<String> getKeys(boolean deep);
    /** Values by key (or dotted path with deep), sections as sections. */
    Map<String, Object> getValues(boolean deep);
    /** True if a value (or a default) is present. */
    boolean contains(String path);
    /** The value, or the default configuration's value, or null. */
    Object get(String path);
    /** Sets a value, creating sections along the path; null removes it. */
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path);
    int getInt(String path, int def);
    boolean isInt(String path);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isBoolean(String path);
    double getDouble(String path, double def);
    boolean isList(String path);
    List<String> getStringList(String path);
}
