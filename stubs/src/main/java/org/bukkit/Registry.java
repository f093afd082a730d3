/* Stand-in of the Paper server API for running the plugin without a server: key lookups of server registries. */
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {
    Registry<PotionEffectType> EFFECT = PotionEffectType::getByKey;

    /** The entry with this key, or null. */
    T get(NamespacedKey key);
}
