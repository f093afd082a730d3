/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): access to the managed worlds. */
package Vystorm.vystorm_core.worlds;

import Vystorm.vystorm_core.CorePlugin;

/** The managed-world registry of the core. */
public final class WorldGeneratorService {
    private final ManagedWorlds worlds;

    public WorldGeneratorService(CorePlugin core) {
        worlds = new ManagedWorlds(core);
    }

    public ManagedWorlds worlds() {
        return worlds;
    }
}
