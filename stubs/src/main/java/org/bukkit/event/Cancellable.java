/* Stand-in of the Paper server API for running the plugin without a server: an event that can be cancelled. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
