/* Stand-in of the Paper server API for running the plugin without a server: world difficulties. */
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
