/* Stand-in of the Paper server API for running the plugin without a server: handler order, LOWEST first, MONITOR last. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
