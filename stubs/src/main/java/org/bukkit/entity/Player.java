/* Stand-in of the Paper server API for running the plugin without a server: an online player (implemented by standin.SPlayer). */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    /** Runs a command line (without the slash) as this player. */
    boolean performCommand(String command);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getTotalExperience();
    void setTotalExperience(int exp);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    void setFlying(boolean value);
    /** Where the player respawns, or null for the main world spawn. */
    Location getRespawnLocation();
    void saveData();
    void playSound(Location location, String sound, float volume, float pitch);
}
