/* Stand-in of the Paper server API for running the plugin without a server: finds plugins and passes events to their handlers. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** By exact name; null if not loaded. */
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    void disablePlugin(Plugin plugin);
    /** Registers the listener's public @EventHandler methods. */
    void registerEvents(Listener listener, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin);
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
    /** Calls the handlers registered for exactly this event's class, LOWEST to MONITOR. */
    void callEvent(Event event);
}
