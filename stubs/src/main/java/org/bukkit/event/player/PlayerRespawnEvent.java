/* Stand-in of the Paper server API for running the plugin without a server: a dead player respawns; handlers may change where. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;
    private final boolean bed, anchor;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean isBedSpawn, boolean isAnchorSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bed = isBedSpawn;
        this.anchor = isAnchorSpawn;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(Location location) { respawnLocation = location; }
    public boolean isBedSpawn() { return bed; }
    public boolean isAnchorSpawn() { return anchor; }
}
