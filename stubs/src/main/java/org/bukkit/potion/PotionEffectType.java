/* Stand-in of the Paper server API for running the plugin without a server: a few real potion effect types, found by key. */
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {
    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = create("speed");
    public static final PotionEffectType SLOWNESS = create("slowness");
    public static final PotionEffectType REGENERATION = create("regeneration");
    public static final PotionEffectType NIGHT_VISION = create("night_vision");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType create(String name) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name)) { };
        BY_KEY.put(type.key, type);
        return type;
    }

    /** The type with this key, or null. */
    public static PotionEffectType getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
