package at.pelnolin.vystormworlds;

import io.papermc.paper.math.Position;

import org.bukkit.World;
import org.bukkit.WorldCreator;

/**
 * World compatibility for newer server APIs: flushing through
 * {@code World.save(boolean)} and a forced spawn through
 * {@code WorldCreator.forcedSpawnPosition(Position, float, float)} when present.
 */
public final class ModernWorldCompat implements WorldCompat {
    @Override
    public boolean canFlush() {
        return true;
    }

    @Override
    public void flush(World world) {
        world.save(true);
    }

    @Override
    public boolean forceSpawn(WorldCreator creator, int x, int y, int z) {
        try {
            // Looked up reflectively: where the method is missing or fails,
            // false tells the caller to apply the spawn another way.
            WorldCreator.class.getMethod("forcedSpawnPosition",
                            Position.class, float.class, float.class)
                    .invoke(creator, Position.block(x, y, z), 0.0F, 0.0F);
            // Returning true means the creator now carries the forced spawn, so the caller skips
            // its other way of setting it.
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError older) {
            return false;
        }
    }
}
