/* Stand-in of the Paper server API for running the plugin without a server: something carrying persistent data. */
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
