/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the target of a
 * world pick: an exact position or a block, in a world given by name. */
package Vystorm.vystorm_core.picker;

/** A picked spot. */
public sealed interface Picked permits Picked.Position, Picked.Block {
    /** The world name. */
    String world();

    /** The block the spot is in. */
    Cell cell();

    record Cell(int x, int y, int z) { }

    record Vec(double x, double y, double z) { }

    /** An exact position with the viewing direction. */
    record Position(String world, Vec at, float yaw, float pitch) implements Picked {
        @Override public Cell cell() {
            return new Cell((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
        }
    }

    /** A block. */
    record Block(String world, Cell cell) implements Picked { }
}
