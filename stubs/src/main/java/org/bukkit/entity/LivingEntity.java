/* Stand-in of the Paper server API for running the plugin without a server: an entity with health and effects. */
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();
    /** Throws IllegalArgumentException outside 0..max health. */
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    Collection<PotionEffect> getActivePotionEffects();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
}
