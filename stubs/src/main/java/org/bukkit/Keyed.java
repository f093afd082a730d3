/* Stand-in of the Paper server API for running the plugin without a server: something with a namespaced key. */
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
