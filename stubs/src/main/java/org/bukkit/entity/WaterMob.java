/* Stand-in of the Paper server API for running the plugin without a server: marks a creature kind for spawn rules. */
package org.bukkit.entity;

public interface WaterMob extends LivingEntity {
}
