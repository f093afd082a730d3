/* Stand-in of the Paper server API for running the plugin without a server: a block position. */
package io.papermc.paper.math;

public interface BlockPosition extends Position {
    @Override int blockX();
    @Override int blockY();
    @Override int blockZ();

    @Override default double x() { return blockX(); }
    @Override default double y() { return blockY(); }
    @Override default double z() { return blockZ(); }
}

record BlockPositionImpl(int blockX, int blockY, int blockZ) implements BlockPosition {
}
