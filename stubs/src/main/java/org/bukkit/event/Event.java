/* Stand-in of the Paper server API for running the plugin without a server: base of all events (handlers are kept per exact event class by the plugin manager). */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
