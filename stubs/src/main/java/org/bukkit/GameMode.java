/* Stand-in of the Paper server API for running the plugin without a server: player game modes. */
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
