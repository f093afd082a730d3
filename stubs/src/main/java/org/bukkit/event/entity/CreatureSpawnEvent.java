/* Stand-in of the Paper server API for running the plugin without a server: a creature is about to spawn. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    public enum SpawnReason {
        NATURAL, PATROL, REINFORCEMENTS, JOCKEY, MOUNT, VILLAGE_INVASION, SPAWNER, EGG, BREEDING, COMMAND, CUSTOM, DEFAULT
    }

    private final SpawnReason reason;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason reason) {
        super(spawnee);
        this.reason = reason;
    }

    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }
}
