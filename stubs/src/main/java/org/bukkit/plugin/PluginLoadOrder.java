/* Stand-in of the Paper server API for running the plugin without a server: when a plugin enables: before (STARTUP) or after (POSTWORLD) the worlds load. */
package org.bukkit.plugin;

public enum PluginLoadOrder { STARTUP, POSTWORLD }
