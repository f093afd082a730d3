/* Stand-in of the Paper server API for running the plugin without a server: typed values stored under namespaced keys. */
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    /** True only if a value is stored under the key with this type's primitive type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    /** The value, or null if absent; throws IllegalArgumentException if stored with another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
    void remove(NamespacedKey key);
}
