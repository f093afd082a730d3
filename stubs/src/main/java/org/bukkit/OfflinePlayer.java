/* Stand-in of the Paper server API for running the plugin without a server: a player who may be offline. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
}
