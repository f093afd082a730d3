/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a managed world. */
package Vystorm.vystorm_core.worlds;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** A world the core created for a plugin from a {@link WorldSpec}. */
public final class ManagedWorld {
    final String id;
    private final Plugin owner;
    final WorldSpec spec;
    volatile World world;

    ManagedWorld(String id, Plugin owner, WorldSpec spec, World world) {
        this.id = id;
        this.owner = owner;
        this.spec = spec;
        this.world = world;
    }

    public Plugin owner() {
        return owner;
    }

    /** The loaded world, or null. */
    public World world() {
        return world;
    }
}
