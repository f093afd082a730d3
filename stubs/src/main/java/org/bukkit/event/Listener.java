/* Stand-in of the Paper server API for running the plugin without a server: marks a class with event handler methods. */
package org.bukkit.event;

public interface Listener {
}
