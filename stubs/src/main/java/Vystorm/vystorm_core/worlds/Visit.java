/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one player's visit. */
package Vystorm.vystorm_core.worlds;

import java.util.UUID;

/** A player's stay in a managed world. */
public final class Visit {
    /** ENTERING until the player arrived, ACTIVE while inside, LEAVING during the exit. */
    public enum Phase { ENTERING, ACTIVE, LEAVING }

    private final String worldId;
    private final UUID player;
    private final long startedAt;
    volatile Phase phase = Phase.ENTERING;

    Visit(String worldId, UUID player, long startedAt) {
        this.worldId = worldId;
        this.player = player;
        this.startedAt = startedAt;
    }

    public String worldId() {
        return worldId;
    }

    public UUID player() {
        return player;
    }

    /** Epoch milliseconds. */
    public long startedAt() {
        return startedAt;
    }

    public Phase phase() {
        return phase;
    }
}
