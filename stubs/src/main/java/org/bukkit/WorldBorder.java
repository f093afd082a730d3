/* Stand-in of the Paper server API for running the plugin without a server: a world's border. */
package org.bukkit;

public interface WorldBorder {
    /** The current size, also while a change over time runs. */
    double getSize();
    void setSize(double size);
    /** Moves to the new size over the given seconds. */
    void setSize(double size, long seconds);
    Location getCenter();
    void setCenter(double x, double z);
}
