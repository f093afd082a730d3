/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the description of a managed world. */
package Vystorm.vystorm_core.worlds;

import org.bukkit.Difficulty;
import org.bukkit.generator.ChunkGenerator;

/** What a managed world looks like: id, Bukkit name, generator, layout hash and its settings. */
public final class WorldSpec {
    final String id;
    final String name;
    final ChunkGenerator generator;
    final String layoutHash;
    final boolean autoSave;
    final SpawnPoint spawn;
    final double borderSize;
    final int viewDistance;
    final int simulationDistance;
    final Difficulty difficulty;
    final Long time;
    final boolean lockWeather;
    final boolean protectAll;
    final String adminPermission;
    final VisitPolicy policy;
    final VisitHooks hooks;

    private WorldSpec(Builder b) {
        id = b.id;
        name = b.name;
        generator = b.generator;
        layoutHash = b.layoutHash;
        autoSave = b.autoSave;
        spawn = b.spawn;
        borderSize = b.borderSize;
        viewDistance = b.viewDistance;
        simulationDistance = b.simulationDistance;
        difficulty = b.difficulty;
        time = b.time;
        lockWeather = b.lockWeather;
        protectAll = b.protectAll;
        adminPermission = b.adminPermission;
        policy = b.policy == null ? VisitPolicy.builder().build() : b.policy;
        hooks = b.hooks == null ? new VisitHooks() { } : b.hooks;
    }

    public static Builder builder(String worldId, String worldName, ChunkGenerator generator) {
        return new Builder(worldId, worldName, generator);
    }

    /** Builds a spec. */
    public static final class Builder {
        private final String id;
        private final String name;
        private final ChunkGenerator generator;
        private String layoutHash;
        private boolean autoSave = true;
        private SpawnPoint spawn;
        private double borderSize;
        private int viewDistance;
        private int simulationDistance;
        private Difficulty difficulty;
        private Long time;
        private boolean lockWeather;
        private boolean protectAll;
        private String adminPermission;
        private VisitPolicy policy;
        private VisitHooks hooks;

        private Builder(String id, String name, ChunkGenerator generator) {
            this.id = id;
            this.name = name;
            this.generator = generator;
        }

        /** A different hash than the one stored in the world's marker regenerates the world. */
        public Builder layoutHash(String hash) { layoutHash = hash; return this; }
        public Builder autoSave(boolean save) { autoSave = save; return this; }
        public Builder spawn(SpawnPoint point) { spawn = point; return this; }
        public Builder borderSize(double size) { borderSize = size; return this; }
        /** Kept with the spec; the stand-in server has no per-world view distance. */
        public Builder viewDistance(int chunks) { viewDistance = chunks; return this; }
        /** Kept with the spec; the stand-in server has no per-world simulation distance. */
        public Builder simulationDistance(int chunks) { simulationDistance = chunks; return this; }
        public Builder difficulty(Difficulty value) { difficulty = value; return this; }
        /** A fixed time of day (the daylight cycle stops). */
        public Builder time(long ticks) { time = ticks; return this; }
        /** Clear weather that does not change. */
        public Builder lockWeather(boolean lock) { lockWeather = lock; return this; }
        /** No building or breaking; kept with the spec, as the stand-in server has no block change events. */
        public Builder protectAll() { protectAll = true; return this; }
        /** The permission that bypasses the protection (kept with the spec). */
        public Builder adminPermission(String permission) { adminPermission = permission; return this; }
        public Builder policy(VisitPolicy value) { policy = value; return this; }
        public Builder hooks(VisitHooks value) { hooks = value; return this; }

        public WorldSpec build() {
            return new WorldSpec(this);
        }
    }
}
