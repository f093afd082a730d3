/*
 * Chooses one world adapter when this interface is first used. If World#save(boolean) exists, it
 * loads a class by name through its no-argument constructor; otherwise it uses Legacy, which saves
 * and then runs the save-all flush command, and which never forces spawns.
 */
package at.pelnolin.vystormworlds;

import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;

/**
 * Version-isolated Bukkit calls.
 */
interface WorldCompat {
    /**
     * Evaluated once when the interface initializes; a failed reflective load surfaces as an
     * initialization error on first use of WorldCompat.
     */
    WorldCompat INSTANCE = select(hasFlushSave(), WorldCompat::modern);

    boolean canFlush();

    void flush(World world);

    boolean forceSpawn(WorldCreator creator, int x, int y, int z);

    /** Checks reflectively whether {@code World#save(boolean)} exists. */
    static boolean hasFlushSave() {
        try {
            World.class.getMethod("save", boolean.class);
            return true;
        } catch (NoSuchMethodException absent) {
            return false;
        }
    }

    /** Uses the modern adapter only when flushing saves are available. */
    static WorldCompat select(boolean flushAvailable, Supplier<WorldCompat> modern) {
        // The supplier runs only when the flush save exists, so the named class is never loaded
        // otherwise.
        return flushAvailable ? modern.get() : new Legacy();
    }

    private static WorldCompat modern() {
        try {
            return (WorldCompat) Class.forName("at.pelnolin.vystormworlds.ModernWorldCompat")
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot load world adapter", failure);
        }
    }

    final class Legacy implements WorldCompat {
        @Override public boolean canFlush() {
            return true;
        }

        @Override public void flush(World world) {
            // Falls back to the save-all command; a rejected command aborts the clone.
            world.save();
            if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "minecraft:save-all flush")) {
                throw new IllegalStateException("World flush failed; live clone was not started");
            }
        }

        @Override public boolean forceSpawn(WorldCreator creator, int x, int y, int z) {
            // Reports false for every position.
            return false;
        }
    }
}
