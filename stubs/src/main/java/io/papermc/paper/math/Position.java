/* Stand-in of the Paper server API for running the plugin without a server: a 3D position. */
package io.papermc.paper.math;

public interface Position {
    double x();
    double y();
    double z();

    default int blockX() { return (int) Math.floor(x()); }
    default int blockY() { return (int) Math.floor(y()); }
    default int blockZ() { return (int) Math.floor(z()); }

    static BlockPosition block(int x, int y, int z) {
        return new BlockPositionImpl(x, y, z);
    }
}
