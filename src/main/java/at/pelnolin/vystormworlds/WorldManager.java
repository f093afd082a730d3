/*
 * Manages the whole life of dimensions on a Bukkit server: it loads or creates them from stored
 * WorldSettings, applies rules and locks, searches for a dry spawn, and unloads, deletes,
 * restores, regenerates and copies them. Every destructive or backup operation first reserves the
 * world's registry key in the busy set. It then does the disk work in an async task and returns to
 * the server thread through plugin.tasks().now to release the key, change the registry and call
 * the done callback. Load failures are kept per registry key in loadErrors for later reporting and
 * are cleared whenever a load succeeds. The spawn search is a chain of async chunk loads, each of
 * which schedules the next candidate.
 */
package at.pelnolin.vystormworlds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.HeightMap;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;

/** Loads, creates, deletes and restores dimensions: all world lifecycle logic. */
final class WorldManager {

	/**
	 * Source of the registry, config, scheduler, logger, language messages and compat layer used
	 * by every operation below.
	 */
	private final FullMode plugin;
	/**
	 * Computes world folder locations and reports server capabilities such as modern() and
	 * customHeights(), which decide how worlds are created and named.
	 */
	private final WorldPaths paths;
	/**
	 * Turns generator specs and biome provider names into instances and finds the plugin that owns
	 * a generator.
	 */
	private final Generators generators;
	/** Worlds that should exist but could not be loaded, with the reason. Keys are {@link WorldRegistry#key} names. */
	private final Map<String, String> loadErrors = new HashMap<>();
	/** Worlds with a backup or destructive world operation running. Keys are {@link WorldRegistry#key} names. */
	private final Set<String> busy = new HashSet<>();
	/** Generated dimensions whose spawn has been chosen provisionally at 0, 64, 0 and not yet settled. */
	private final Set<UUID> spawnPending = new HashSet<>();

	WorldManager(FullMode plugin, WorldPaths paths, Generators generators) {
		this.plugin = plugin;
		this.paths = paths;
		this.generators = generators;
	}

	WorldPaths paths() { return paths; }

	Generators generators() { return generators; }

	/**
	 * Lookups normalise the name through WorldRegistry.key, so any spelling the registry treats as
	 * the same world finds the same entry.
	 */
	String loadError(String world) { return loadErrors.get(WorldRegistry.key(world)); }

	void clearLoadError(String world) { loadErrors.remove(WorldRegistry.key(world)); }

	// Backups share the busy set, so a backup and a destructive operation never run on the same world at once.
	boolean holdBackups(String world) { return busy.add(WorldRegistry.key(world)); }

	/**
	 * Pair this with a holdBackups call that returned true. The set is shared, so releasing after
	 * a failed hold would also free a key held by a destructive operation.
	 */
	void releaseBackups(String world) { busy.remove(WorldRegistry.key(world)); }

	/**
	 * True while any backup, delete, restore, regenerate or clone holds the world.
	 */
	boolean busy(String world) { return busy.contains(WorldRegistry.key(world)); }

	/** The live world a name refers to, if loaded. Falls back to namespaced keys without scanning the server's worlds. */
	static World loaded(String world) {
		// Null and blank names never refer to a world.
		if (world == null || world.isBlank()) return null;
		// An exact Bukkit name match wins before any key lookup is tried.
		World exact = Bukkit.getWorld(world); if (exact != null) return exact;
		try {
			// Locale.ROOT keeps the lower-casing independent of the server's default locale, so
			// the key path is the same everywhere.
			String path = world.toLowerCase(Locale.ROOT);
			// Only plain namespaced-key paths can be looked up by key.
			if (!path.matches("[a-z0-9_./-]+")) return null;
			// Dimensions in the vystormworlds namespace are tried first; for example the name
			// 'Mining' is looked up as vystormworlds:mining.
			World generated = Vystorm.vystorm_core.compat.WorldCompat.getWorld(new NamespacedKey("vystormworlds", path));
			if (generated != null) return generated;
			// Vanilla keys are only tried for names already in lower case.
			if (!world.equals(path)) return null;
			// For example 'the_nether' finds minecraft:the_nether here, while 'The_Nether' has
			// already returned null above.
			return Vystorm.vystorm_core.compat.WorldCompat.getWorld(NamespacedKey.minecraft(world));
		} catch (RuntimeException | LinkageError invalid) { return null; }
	}

	/** The first dimension registered by the server plus its vanilla companions is the server world. */
	static boolean serverWorld(World world) {
		if (world == null) return false;
		// The first entry of Bukkit.getWorlds() is taken as the main world; getFirst throws if the
		// list is empty.
		World main = Bukkit.getWorlds().getFirst();
		if (world.equals(main)) return true;
		// The full namespaced key, such as minecraft:overworld.
		String key = world.getKey().toString();
		// The vanilla dimension keys always belong to the server; otherwise the companion folder names decide.
		if (key.equals("minecraft:overworld") || key.equals("minecraft:the_nether") || key.equals("minecraft:the_end")) return true;
		// With a main world named 'world', the worlds named 'world_nether' and 'world_the_end'
		// count as server worlds.
		return world.getName().equals(main.getName() + "_nether") || world.getName().equals(main.getName() + "_the_end");
	}

	/** Where a world's folder lives: the live location if loaded, otherwise the computed one. Custom-height dimensions live in the vystormworlds namespace. */
	Path folder(String world) {
		// The live folder is used whenever the world is loaded, so operations act on the place
		// where the server actually keeps it.
		World live = loaded(world);
		if (live != null) return live.getWorldFolder().toPath();
		WorldSettings w = plugin.registry().get(world);
		// Unregistered names fall back to the plain folder location.
		return w != null && w.customHeight() ? paths.folder("vystormworlds", world) : paths.folder(world);
	}

	/** The folders of worlds other than the one being touched, so a folder move cannot disturb them. */
	private List<Path> protectedFolders(String except) {
		// Names are compared ignoring case, so a loaded world whose name differs from except only
		// in case is left out of the protected list.
		List<Path> list = new ArrayList<>();
		for (World live : Bukkit.getWorlds()) {
			if (!live.getName().equalsIgnoreCase(except)) list.add(live.getWorldFolder().toPath());
		}
		return list;
	}

	/**
	 * A world with a null error means success, and a null world with an error means failure.
	 * create() returns both null for a deferred custom-height world, and a world together with
	 * 'save-retry' means the world loaded but the registry was not saved.
	 */
	record Outcome(World world, String error) {
		/**
		 * Every failure is logged as it is built, so callers do not need to log it again.
		 */
		static Outcome fail(String error) {
			Logger.getLogger("VystormWorlds").warning("World operation failed: " + error);
			return new Outcome(null, error);
		}
	}

	/** Loads an existing folder as a dimension. */
	Outcome load(WorldSettings w) { return load(w, false); }

	/**
	 * creating is true only when called from create(); it allows a provisional spawn for a
	 * brand-new vanilla-terrain overworld. Each failure path records its reason in loadErrors
	 * before returning.
	 */
	Outcome load(WorldSettings w, boolean creating) {
		World existing = loaded(w.name);
		// An already loaded world only gets its settings applied again; its generator is not
		// changed, and any earlier load error is cleared.
		if (existing != null) { apply(existing, w); loadErrors.remove(WorldRegistry.key(w.name)); return new Outcome(existing, null); }
		// A world held by a delete, restore, regenerate, clone or backup is refused until the hold
		// is released.
		if (busy(w.name)) return Outcome.fail("busy");
		// The reset marker means an unfinished terrain archive; loading now could mix old and new terrain.
		if (Files.exists(folder(w.name).resolve(".vystorm-reset-pending"))) {
			String reason = "Unfinished terrain archive. Check the reset marker and backup before loading " + w.name;
			// The reason is stored so that loadError can show it later.
			loadErrors.put(WorldRegistry.key(w.name), reason);
			return Outcome.fail(reason);
		}
		if (w.customHeight()) {
			// The server creates these itself on startup.
			String reason = "custom build height: created by the server on the next restart";
			loadErrors.put(WorldRegistry.key(w.name), reason);
			return Outcome.fail(reason);
		}
		ChunkGenerator generator = null;
		BiomeProvider biomes = null;
		// A world without a generator or biome provider uses vanilla terrain, or the void generator for void worlds.
		if (w.generator.none() && w.biomeProvider.isBlank()) {
			if (w.kind == WorldKind.VOID) generator = plugin.voidGenerator();
		} else {
			// A failed resolve leaves the world unloaded instead of creating it with vanilla
			// terrain.
			Generators.Resolved resolved = generators.resolve(w.generator, w.biomeProvider, w.name);
			if (resolved.failed()) {
				loadErrors.put(WorldRegistry.key(w.name), resolved.error());
				plugin.owner().getLogger().warning("World " + w.name + " not loaded: " + resolved.error()
						+ ". It stays unloaded so it is not generated with the wrong terrain.");
				return Outcome.fail(resolved.error());
			}
			generator = resolved.generator();
			biomes = resolved.biomes();
		}
		if (w.customHeight() && !paths.customHeights()) return Outcome.fail("custom build heights need Minecraft 26.x");
		// Custom dimensions live in the vystormworlds namespace; the others are ordinary vanilla worlds.
		WorldCreator creator = paths.modern()
				? plugin.core().compat().world().worldCreator(new NamespacedKey(w.customHeight() ? "vystormworlds" : "minecraft", w.name.toLowerCase(Locale.ROOT)))
				: new WorldCreator(w.name);
		// The kind decides the environment, and structure generation follows the settings.
		creator.environment(w.kind.environment).generateStructures(w.structures);
		// Without a stored seed the server picks one, which is captured after creation.
		if (w.seed != null) creator.seed(w.seed);
		// Only these three kinds change the world type; every other kind keeps the default type.
		switch (w.kind) {
			case FLAT -> creator.type(WorldType.FLAT);
			case AMPLIFIED -> creator.type(WorldType.AMPLIFIED);
			case LARGE_BIOMES -> creator.type(WorldType.LARGE_BIOMES);
			default -> {}
		}
		if (generator != null) creator.generator(generator);
		if (biomes != null) creator.biomeProvider(biomes);
		// forceSpawn is the last operand, so it touches the creator only when the world is being
		// created as a NORMAL world with vanilla terrain and no stored spawn. The provisional
		// spawn counts only if forceSpawn also returns true.
		boolean provisionalSpawn = creating && generator == null && biomes == null
				&& w.kind.environment == World.Environment.NORMAL && w.spawn == null && forceSpawn(creator, 0, 64, 0);
		// World creation runs generator code; a runtime failure is reported instead of escaping.
		World world;
		// getMessage can be null; String.valueOf turns that into the text 'null' for both the
		// stored error and the outcome.
		try { world = creator.createWorld(); } catch (RuntimeException failure) {
			plugin.owner().getLogger().log(Level.WARNING, "World " + w.name + " could not be loaded", failure);
			loadErrors.put(WorldRegistry.key(w.name), String.valueOf(failure.getMessage()));
			return Outcome.fail(String.valueOf(failure.getMessage()));
		}
		// createWorld can return null without throwing, and that is recorded as a refusal.
		if (world == null) {
			loadErrors.put(WorldRegistry.key(w.name), "server refused");
			return Outcome.fail("server refused");
		}
		// Marks the world so that spawnPending reports true until findSpawn settles the spawn.
		if (provisionalSpawn) spawnPending.add(world.getUID());
		loadErrors.remove(WorldRegistry.key(w.name));
		if (w.seed == null) w.seed = world.getSeed(); // The server chose one; keep it stable from then on.
		// Settings are applied after the seed is captured, so the registry copy matches the live
		// world.
		apply(world, w);
		return new Outcome(world, null);
	}

	/**
	 * Looks the rule up by its newer name first and its older name second, so the same code works
	 * whichever name the server knows. A missing rule or a non-boolean rule throws
	 * IllegalStateException.
	 */
	private static GameRule<Boolean> booleanRule(String modern, String legacy) {
		GameRule<?> rule = GameRule.getByName(modern);
		if (rule == null) rule = GameRule.getByName(legacy);
		if (rule == null || rule.getType() != Boolean.class) throw new IllegalStateException("Missing gamerule " + legacy);
		// The cast follows the check above that the rule's type is Boolean.class.
		@SuppressWarnings("unchecked") GameRule<Boolean> typed = (GameRule<Boolean>) rule;
		return typed;
	}

	/**
	 * For example, on a server that only knows doDaylightCycle, the lookup of advance_time returns
	 * null and the legacy name is used instead.
	 */
	static GameRule<Boolean> advanceTime() { return booleanRule("advance_time", "doDaylightCycle"); }

	static GameRule<Boolean> advanceWeather() { return booleanRule("advance_weather", "doWeatherCycle"); }

	/**
	 * Border settings are applied even when world rules are switched off in the config; every
	 * later step needs world-rules.enabled. A runtime failure, such as an unknown difficulty name
	 * passed to Difficulty.valueOf, is logged and skips the remaining steps.
	 */
	void apply(World world, WorldSettings w) {
		try {
			if (plugin.borders() != null) plugin.borders().apply(world, w);
			if (!Features.on(plugin.owner().getConfig(), "world-rules.enabled")) return;
			// An empty difficulty keeps the world's current one; a value such as 'hard' becomes
			// HARD.
			if (!w.difficulty.isEmpty()) world.setDifficulty(Difficulty.valueOf(w.difficulty.toUpperCase(Locale.ROOT)));
			world.setPVP(w.pvp);
			world.setSpawnFlags(w.monsters, w.animals);
			if (w.spawn != null) world.setSpawnLocation(new Location(world, w.spawn.x(), w.spawn.y(), w.spawn.z(), w.spawn.yaw(), w.spawn.pitch()));
			applyLocks(world, w);
			// All of this plugin's tickets are dropped first, so a moved spawn or a disabled
			// keepSpawnLoaded never leaves old chunks held.
			world.removePluginChunkTickets(plugin.owner());
			if (w.keepSpawnLoaded) {
				Location s = world.getSpawnLocation();
				// Shifting by 4 turns block coordinates into chunk coordinates and rounds
				// negatives down: block -1 is chunk -1 and block 31 is chunk 1. The loop then
				// holds the 3x3 chunks around that chunk.
				int cx = s.getBlockX() >> 4, cz = s.getBlockZ() >> 4;
				for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.addPluginChunkTicket(cx + x, cz + z, plugin.owner());
			}
		} catch (RuntimeException failure) {
			plugin.owner().getLogger().log(Level.WARNING, "Could not apply all properties to " + world.getName(), failure);
		}
	}

	/**
	 * UUIDs of worlds whose daylight cycle this class switched off, so the cycle is switched back
	 * on only for worlds it locked itself.
	 */
	private final Set<UUID> timeLocks = new HashSet<>();
	/**
	 * UUIDs of worlds whose weather cycle this class switched off, used the same way as timeLocks.
	 */
	private final Set<UUID> weatherLocks = new HashSet<>();

	/** Freezes the daylight cycle and the sky state for locked worlds, and releases the cycles once a lock is removed. */
	void applyLocks(World world, WorldSettings w) {
		// A negative value means the world has no time lock.
		long ticks = WorldSettings.lockTicks(w.timeLock);
		if (ticks >= 0) {
			timeLocks.add(world.getUID());
			world.setGameRule(advanceTime(), false);
			// floorMod measures the drift forward around the 24000-tick day. With a lock of 6000
			// and a time of 6030 the drift is 30 and nothing changes; with a time of 5990 the
			// drift is 23990 and the time is reset.
			if (Math.floorMod(world.getTime() - ticks, 24000L) > 40) world.setTime(ticks); // Only when it drifted noticeably
		} else if (timeLocks.remove(world.getUID())) {
			world.setGameRule(advanceTime(), true);
		}
		// Every value other than 'off' is recorded, including unknown ones, which then reach the
		// default branch and are removed again.
		if (!w.weatherLock.equals("off")) weatherLocks.add(world.getUID());
		switch (w.weatherLock) {
			// Each lock stops the weather cycle and then forces the sky into the chosen state,
			// changing the storm only when it differs.
			case "clear" -> { world.setGameRule(advanceWeather(), false); if (world.hasStorm()) world.setStorm(false); world.setThundering(false); }
			case "rain" -> { world.setGameRule(advanceWeather(), false); if (!world.hasStorm()) world.setStorm(true); world.setThundering(false); }
			case "thunder" -> { world.setGameRule(advanceWeather(), false); if (!world.hasStorm()) world.setStorm(true); if (!world.isThundering()) world.setThundering(true); }
			// 'off' and unknown values end up here; the cycle is enabled again only if this class
			// had locked it.
			default -> { if (weatherLocks.remove(world.getUID())) world.setGameRule(advanceWeather(), true); }
		}
	}

	/** @return a message key naming why the name cannot be used, or null */
	String checkNewName(String name) {
		// When paths.modern() is true, names must already be lower case: 'Mining' is rejected and
		// 'mining' passes.
		if (!WorldSettings.validName(name) || paths.modern() && !name.equals(name.toLowerCase(Locale.ROOT))) return "bad-name";
		if (busy(name)) return "busy";
		// A registry entry and a loaded world of that name both count as taken.
		if (plugin.registry().contains(name) || loaded(name) != null) return "exists";
		// A leftover folder, nested or in the old layout beside the server, also blocks the name,
		// so a new world never takes over old terrain.
		if (Files.exists(paths.folder(name)) || Files.exists(paths.container().resolve(name))) return "folder-exists";
		return null;
	}

	/** Creates a dimension whose settings already exist in memory. */
	Outcome create(WorldSettings w) {
		// Custom-height worlds are not created right away. A data pack dimension is written, plus
		// a bukkit.yml entry for plugin generators, and the server builds the world on its next
		// start.
		if (w.customHeight()) {
			if (!paths.customHeights()) return Outcome.fail("custom build heights need Minecraft 26.x");
			// Refuses if the data pack dimension or its folder already exists, so nothing that is
			// already there gets overwritten.
			if (DimensionPack.exists(paths.datapackLevel(), w.name) || Files.exists(paths.folder("vystormworlds", w.name)))
				return Outcome.fail("a data pack dimension or folder for " + w.name + " already exists");
			// The name the server uses for this dimension in bukkit.yml; a main world 'world' and
			// a world 'Mining' give world_vystormworlds_mining.
			String bukkitName = Bukkit.getWorlds().getFirst().getName() + "_vystormworlds_" + w.name.toLowerCase(Locale.ROOT);
			// A plugin generator is configured through bukkit.yml, so its plugin must already be loaded at startup.
			if (w.generator.type() == GeneratorSpec.Type.PLUGIN) {
				Plugin owner = generators.plugin(w.generator.plugin());
				if (owner == null) return Outcome.fail("generator plugin " + w.generator.plugin() + " is not installed");
				if (!Generators.loadsAtStartup(owner))
					return Outcome.fail(owner.getName() + " must load at server start (load: STARTUP in its plugin.yml) to generate a world with a custom build height; otherwise the server would create it with vanilla terrain");
				try { Generators.writeBukkitYml(plugin.core().data().files(), Path.of("bukkit.yml"), bukkitName, w.generator.toString());
				} catch (IOException failure) { return Outcome.fail("bukkit.yml: " + failure.getMessage()); }
			}
			try { DimensionPack.write(plugin.core().data().files(), paths.datapackLevel(), w.name, w.kind, w.minY, w.height,
					plugin.owner().getServer().getClass().getClassLoader());
			} catch (IOException | RuntimeException failure) {
				plugin.owner().getLogger().log(Level.WARNING, "Could not write the data pack for " + w.name, failure);
				return Outcome.fail(String.valueOf(failure.getMessage()));
			}
			// The settings are registered only after the pack is written, so a failed write leaves
			// no registry entry.
			plugin.registry().put(w);
			// If saving fails, the in-memory entry stays and 'save-retry' is reported.
			if (!plugin.saveRegistry()) return Outcome.fail("save-retry");
			// The server creates the dimension on its next startup, so this outcome stays deferred.
			loadErrors.put(WorldRegistry.key(w.name), "custom build height: created by the server on the next restart");
			// Both fields null signal a deferred creation, which callers tell apart from a
			// failure.
			return new Outcome(null, null);
		}
		// Ordinary worlds are loaded with creating set to true, so a fresh vanilla overworld can
		// use the provisional spawn.
		Outcome created = load(w, true);
		if (created.world() == null) return created;
		World world = created.world();
		// Only void worlds without a plugin generator get the stone platform. The platform also
		// sets w.spawn, so it must run before the settings are stored.
		if (w.kind == WorldKind.VOID && w.generator.none()) platform(world, w);
		plugin.registry().put(w);
		// A world that loaded but could not be saved is still returned, together with
		// 'save-retry'.
		return plugin.saveRegistry() ? created : new Outcome(world, "save-retry");
	}

	/** Sets a provisional spawn point on the creator before the world is created. */
	static boolean forceSpawn(WorldCreator creator, int x, int y, int z) { return WorldCompat.INSTANCE.forceSpawn(creator, x, y, z); }

	/**
	 * Accepts null. Stays true until findSpawn settles the spawn or gives up on it.
	 */
	boolean spawnPending(World world) { return world != null && spawnPending.contains(world.getUID()); }

	/** How many chunks around the origin the spawn search reaches. */
	private static final int SPAWN_REACH = 32;

	/** The chunks worth testing, nearest ring first, on a grid of the given step. */
	static List<int[]> spawnChunks(int radius, int ring) {
		// Each r gives the border of a square of side 2r+1, because only points whose larger
		// coordinate equals r pass the check. With radius 4 and ring 4, r=0 gives (0,0) and r=4
		// gives the eight points with x and z in {-4,0,4} apart from the centre. ring must be
		// positive, or r never grows and the loop does not end.
		List<int[]> list = new ArrayList<>();
		for (int r = 0; r <= radius; r += ring)
			for (int x = -r; x <= r; x += ring)
				for (int z = -r; z <= r; z += ring)
					if (Math.max(Math.abs(x), Math.abs(z)) == r) list.add(new int[] {x, z});
		return list;
	}

	/**
	 * Finds a spawn point standing on dry land, expanding outwards from the origin. The surface biome is a cheap first
	 * test, and only candidates that pass it are actually loaded.
	 */
	void findSpawn(World world, java.util.function.IntConsumer progress, java.util.function.Consumer<Location> done) {
		// With SPAWN_REACH 32 and step 4 there are 9 rings, giving 1 + 8·(1+2+…+8) = 289 candidate
		// chunks reaching 512 blocks out. The search starts at index 0.
		findSpawn(world.getUID(), spawnChunks(SPAWN_REACH, 4), 0, progress, done);
	}

	/**
	 * Tests one candidate per call and then calls itself again: directly when the biome is
	 * rejected, or after an async chunk load otherwise. The world is looked up by UUID each time,
	 * so a world that has been unloaded ends the search with done(null).
	 */
	private void findSpawn(UUID id, List<int[]> points, int index, java.util.function.IntConsumer progress, java.util.function.Consumer<Location> done) {
		World world = Bukkit.getWorld(id);
		// An unloaded world has its pending mark cleared and reports null.
		if (world == null) { spawnPending.remove(id); done.accept(null); return; }
		if (index >= points.size()) {
			spawnPending.remove(id);
			// No dry candidate: settle on the surface above the current spawn instead of the provisional point.
			Location fallback = world.getSpawnLocation();
			// The chunk under the current spawn is loaded first so that getHighestBlockAt reads
			// real terrain. The callback goes on even if the load failed.
			plugin.core().compat().platform().getChunkAtAsync(world, fallback.getBlockX() >> 4, fallback.getBlockZ() >> 4)
					.whenComplete((ignored, failure) -> plugin.tasks().now(() -> {
						World current = Bukkit.getWorld(id); if (current == null) { done.accept(null); return; }
						// Takes the centre of the top block and the block above it; a top block at
						// 10,70,-3 gives 10.5,71,-2.5.
						Location last = current.getHighestBlockAt(fallback.getBlockX(), fallback.getBlockZ()).getLocation().add(0.5, 1, 0.5);
						current.setSpawnLocation(last);
						spawnSet(current);
						plugin.owner().getLogger().info("No dry spawn found near 0,0 in " + current.getName()
								+ "; spawn set to " + last.getBlockX() + " " + last.getBlockY() + " " + last.getBlockZ());
						done.accept(last);
					}));
			return;
		}
		// Progress is reported at indices 32, 64 and so on, never at index 0.
		if (index > 0 && index % 32 == 0) progress.accept(index); // One heartbeat per 32 candidates, never a flood
		int[] p = points.get(index);
		// Chunk coordinates become the block in the chunk's middle, so chunk (4,-4) tests block
		// (72,-56). Wet biomes are skipped without loading anything.
		if (!dryBiome(world, (p[0] << 4) + 8, (p[1] << 4) + 8)) { findSpawn(id, points, index + 1, progress, done); return; }
		// onMain runs the callback inline if it already arrives on the server thread, and
		// schedules it there otherwise.
		plugin.core().compat().platform().getChunkAtAsync(world, p[0], p[1]).whenComplete((chunk, failure) -> onMain(() -> {
			World now = Bukkit.getWorld(id);
			// The chunk must really be loaded; a failed load or a world that has gone counts as no
			// spot.
			Location found = now != null && failure == null && now.isChunkLoaded(p[0], p[1]) ? land(now, p[0], p[1]) : null;
			if (found == null) {
				// Wait a little before the next candidate so the search does not dominate the server thread.
				plugin.tasks().later(2L, () -> findSpawn(id, points, index + 1, progress, done));
				return;
			}
			// spawnSet runs apply again, so with keepSpawnLoaded the chunk tickets move to the new
			// spawn.
			spawnPending.remove(id);
			now.setSpawnLocation(found);
			spawnSet(now);
			plugin.owner().getLogger().info("Spawn of " + now.getName() + " set to " + found.getBlockX()
					+ " " + found.getBlockY() + " " + found.getBlockZ() + " (" + (index + 1) + " areas checked)");
			done.accept(found);
		}));
	}

	/**
	 * Runs the task inline on the server thread, or schedules it there from any other thread.
	 */
	private void onMain(Runnable task) { if (Bukkit.isPrimaryThread()) task.run(); else plugin.tasks().now(task); }

	/**
	 * False only when the biome clearly is the wet sort. Any failure reads as dry: the caller loads the chunk next
	 * and SafeSpot still rejects an unsafe column.
	 */
	boolean dryBiome(World world, int blockX, int blockZ) {
		// The biome is computed at sea level in the middle of the chunk and judged by its key
		// path; 'deep_ocean', for example, is wet.
		try { return !wetBiome(((Keyed) plugin.core().compat().world().computedBiome(world, blockX, world.getSeaLevel(), blockZ)).getKey().getKey()); }
		catch (@SuppressWarnings("unused") RuntimeException | LinkageError unknown) { return true; }
	}

	// Beaches and shores carry neither word, so coasts stay spawnable.
	static boolean wetBiome(String path) { return path.contains("ocean") || path.contains("river"); }

	/** Re-applies the world's settings after its spawn moved. */
	private void spawnSet(World world) {
		// A world without settings is left unchanged.
		WorldSettings w = plugin.settings(world);
		if (w != null) apply(world, w);
	}

	/** A safe standing spot in the given chunk, or null. A few fixed columns are tested, the centre first. */
	static Location land(World world, int chunkX, int chunkZ) {
		// Everything below the world counts as danger and everything at or above the top counts as
		// free air, so SafeSpot never reads outside the build range.
		SafeSpot.Blocks blocks = (x, y, z) -> y < world.getMinHeight() ? SafeSpot.Kind.DANGER : y >= world.getMaxHeight()
				? SafeSpot.Kind.FREE : SafeSpot.classify(world.getBlockAt(x, y, z).getType());
		// Tests the centre, the four quarter points and the four edge midpoints; every offset
		// stays within 0..15 of the chunk.
		for (int[] o : new int[][] {{8, 8}, {4, 4}, {12, 4}, {4, 12}, {12, 12}, {8, 0}, {0, 8}, {8, 15}, {15, 8}}) {
			int x = (chunkX << 4) + o[0], z = (chunkZ << 4) + o[1];
			// Takes the first block above the highest motion-blocking block that is not leaves, so
			// tree tops are never chosen as ground.
			int base = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
			// Needs base and base + 1 both below the maximum height before SafeSpot checks the
			// column.
			if (base + 1 < world.getMaxHeight() && SafeSpot.safe(blocks, x, base, z))
				return new Location(world, x + 0.5, base, z + 0.5);
		}
		return null;
	}

	/** The height a void world's platform is built at: 64 normally, lowered only to fit a low dimension. */
	static int platformY(World world) {
		// A normal world from -64 to 320 gives 64; a dimension from 0 to 48 gives 44; a dimension
		// with a minimum of 100 gives 101.
		return Math.max(world.getMinHeight() + 1, Math.min(64, world.getMaxHeight() - 4));
	}

	/**
	 * Lays a 5x5 stone floor one block below the platform height, centred on 0,0; passing false to
	 * setType skips physics updates.
	 */
	static void platform(World world, WorldSettings w) {
		int y = platformY(world);
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
			world.getBlockAt(x, y - 1, z).setType(Material.STONE, false);
		// The spawn is stored in the settings as well, so apply and later loads keep it.
		w.spawn = new WorldSettings.Spawn(0.5, y, 0.5, 0f, 0f);
		world.setSpawnLocation(new Location(world, 0.5, y, 0.5));
	}

	// ------------------------------------------------------------------ Import

	/** Loads an existing world folder and registers it. */
	void importWorld(WorldPaths.Candidate candidate, WorldSettings w, java.util.function.Consumer<Outcome> done) {
		// When paths.modern() is true, a legacy candidate is refused unless its folder name equals
		// w.name exactly; the message asks for a rename first.
		if (candidate.legacy() && paths.modern() && !candidate.folder().getFileName().toString().equals(w.name))
			{ done.accept(Outcome.fail("rename the folder " + candidate.folder().getFileName() + " to " + w.name + " (lower case) first")); return; }
		Outcome outcome = load(w);
		// Only a world that loaded is registered; a failed load is passed on without an entry.
		if (outcome.world() != null) { plugin.registry().put(w); if (!plugin.saveRegistry()) { done.accept(new Outcome(outcome.world(), "save-retry")); return; } }
		done.accept(outcome);
	}

	// ----------------------------------------------------- Unload / delete

	/** The main world's spawn, for evacuating players from a world being unloaded. */
	static Location fallback() { return Bukkit.getWorlds().getFirst().getSpawnLocation(); }

	/**
	 * The player list is copied before teleports change it. A player counts as moved only if the
	 * teleport returned true and they really left the world, and each player gets a message either
	 * way.
	 */
	private void evacuate(World world) {
		Location target = fallback();
		for (Player inside : List.copyOf(world.getPlayers())) {
			boolean moved = inside.teleport(target) && !world.equals(inside.getWorld());
			plugin.lang().send(inside, moved ? "evacuated" : "unload-failed", "world", world.getName());
		}
	}

	/** Unloads a live world after moving its players out. @return an error key, or null */
	String unload(String world) {
		// Returns an error key, or null once the world has been saved and unloaded.
		World live = loaded(world);
		if (live == null) return "not-loaded";
		// Server worlds are never unloaded.
		if (serverWorld(live)) return "server-world";
		evacuate(live);
		// Anyone still inside blocks the unload.
		if (!live.getPlayers().isEmpty()) return "unload-failed";
		// This plugin's chunk tickets are dropped before unloading so they do not hold the world's
		// chunks.
		live.removePluginChunkTickets(plugin.owner());
		return Bukkit.unloadWorld(live, true) ? null : "unload-failed";
	}

	private Path backupTarget(String name, String kind) {
		// nextInt(1000, 9999) adds four digits from 1000 to 9998, which the restore pattern's
		// [0-9]{4} accepts. Locale.ROOT keeps the timestamp digits ASCII.
		String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(new Date());
		return plugin.owner().getDataFolder().toPath().resolve("backups").resolve(name + "-" + kind + "-" + stamp + "-" + ThreadLocalRandom.current().nextInt(1000, 9999));
	}

	/**
	 * Deletes a world: unloads it and moves the folder into backups/ (or erases it when backups are off). A server
	 * world is never touched.
	 * @param done receives null, "server-world", "busy", an unload error, "refused", "delete-failed" or "save-retry"
	 */
	void delete(String name, java.util.function.Consumer<String> done) {
		// done runs exactly once, either right away for a refusal or later on the server thread
		// after the disk work.
		WorldSettings w = plugin.registry().get(name);
		World live = loaded(name);
		// An unloaded world flagged as a server world in its settings is still a server world.
		if (live != null && serverWorld(live) || w != null && w.serverWorld) { done.accept("server-world"); return; }
		if (busy(name)) { done.accept("busy"); return; }
		// The folder is resolved before unloading, while the live location is still known.
		Path folder = folder(name);
		if (live != null) {
			String error = unload(name); if (error != null) { done.accept(error); return; }
		}
		try {
			// checkDestructible throws IOException when it refuses the folder; every other loaded
			// world's folder is passed as protected.
			paths.checkDestructible(folder, protectedFolders(name));
		} catch (IOException refused) {
			// A missing folder has nothing to protect.
			if (Files.exists(folder)) { plugin.owner().getLogger().warning(refused.getMessage()); done.accept("refused"); return; }
		}
		// Backups default to on when the config key is missing.
		boolean backup = plugin.owner().getConfig().getBoolean("delete.backup", true);
		// The hold starts here, and every later exit path releases it.
		busy.add(WorldRegistry.key(name));
		// The recreation manifest is built before the folder moves, so a failure leaves the world untouched.
		Path destination = backupTarget(name, "deleted");
		YamlConfiguration manifest = new YamlConfiguration();
		// An unregistered world gets an empty manifest; only registered worlds record their
		// settings and incoming links.
		if (backup && w != null) {
			manifest.set("format", 1);
			manifest.set("name", name);
			w.write(manifest.createSection("settings"));
			// Remember which worlds linked to this one, so a restore can link them again.
			for (WorldSettings other : plugin.registry().all()) {
				// Keys are grouped per linking world, for example references.survival.nether
				// holding this world's name.
				String path = "references." + other.name + ".";
				if (other.nether.equalsIgnoreCase(name)) manifest.set(path + "nether", name);
				if (other.end.equalsIgnoreCase(name)) manifest.set(path + "end", name);
				if (other.respawnWorld.equalsIgnoreCase(name)) manifest.set(path + "respawn-world", name);
			}
		}
		if (backup && w != null && w.customHeight() && paths.customHeights()) {
			// The data pack files are removed with the world, so keep their contents in the manifest.
			Path data = DimensionPack.folder(paths.datapackLevel()).resolve("data").resolve("vystormworlds");
			try {
				// Each file's text is stored under datapack.dimension and datapack.dimension_type.
				for (String area : List.of("dimension", "dimension_type"))
					manifest.set("datapack." + area, Files.readString(data.resolve(area).resolve(name.toLowerCase(Locale.ROOT) + ".json")));
			} catch (IOException failure) { busy.remove(WorldRegistry.key(name)); plugin.owner().getLogger().log(Level.WARNING, "Could not back up dimension metadata for " + name, failure); done.accept("delete-failed"); return; }
		}
		// Serialised on the server thread, so the async task only handles a plain string.
		String manifestYaml = manifest.saveToString();
		// Disk I/O off the server thread: a large world would otherwise freeze the tick loop for seconds.
		plugin.tasks().async(() -> {
			String error = null;
			try {
				// A missing folder is not an error; the registry cleanup below still runs.
				if (Files.exists(folder)) {
					if (backup) {
						// CREATE_NEW in the next write fails if a manifest with that name already
						// exists, so an earlier archive is never overwritten.
						Files.createDirectories(destination.getParent());
						// Write the manifest first. If this fails, no terrain change has occurred.
						Files.writeString(destination.resolveSibling(destination.getFileName() + ".yml"), manifestYaml, StandardOpenOption.CREATE_NEW);
						// Move the folder to a pending name first, then give it its final archive name.
						Path staging = destination.resolveSibling(destination.getFileName() + ".pending");
						WorldPaths.moveTree(folder, staging);
						// The final name appears only once the whole tree has been moved.
						Files.move(staging, destination);
					} else {
						WorldPaths.deleteTree(folder);
					}
				}
			} catch (IOException failure) {
				error = failure.toString();
				plugin.owner().getLogger().log(Level.WARNING, "Deleting world folder " + folder + " failed", failure);
			}
			String result = error;
			// The busy release, registry changes and callback all run back on the server thread.
			plugin.tasks().now(() -> {
				busy.remove(WorldRegistry.key(name));
				if (result != null) { done.accept("delete-failed"); return; }
				if (w != null && w.customHeight() && paths.customHeights()) {
					// Best effort: the world folder is already gone.
					try { DimensionPack.remove(paths.datapackLevel(), name); }
					catch (IOException failed) { plugin.owner().getLogger().log(Level.WARNING, "Could not remove the data pack files of " + name, failed); }
					// The same bukkit.yml name that create() wrote is written again with an empty
					// generator.
					if (w.generator.type() == GeneratorSpec.Type.PLUGIN) {
						String bukkitName = Bukkit.getWorlds().getFirst().getName() + "_vystormworlds_" + name.toLowerCase(Locale.ROOT);
						try { Generators.writeBukkitYml(plugin.core().data().files(), Path.of("bukkit.yml"), bukkitName, ""); }
						catch (IOException failed) { plugin.owner().getLogger().log(Level.WARNING, "Could not remove " + bukkitName + " from bukkit.yml", failed); }
					}
				}
				// The entry and all links to it are removed only after the folder was moved or
				// erased.
				plugin.registry().remove(name);
				for (WorldSettings reference : plugin.registry().all()) {
					if (reference.nether.equalsIgnoreCase(name)) reference.nether = "";
					if (reference.end.equalsIgnoreCase(name)) reference.end = "";
					if (reference.respawnWorld.equalsIgnoreCase(name)) reference.respawnWorld = "";
				}
				loadErrors.remove(WorldRegistry.key(name));
				boolean saved = plugin.saveRegistry();
				// links().sync runs even when the save failed, so live links follow the in-memory
				// registry.
				plugin.links().sync();
				done.accept(saved ? null : "save-retry");
			});
		});
	}

	// ---------------------------------------------------------------- Restore

	/** Rebuilds a deleted world from the backup with the given stamp (folder + manifest). Only for customHeight()==false. */
	void restore(String name, String stamp, java.util.function.Consumer<String> done) {
		// The name and stamp are checked against strict patterns before any path is built, so the
		// stamp can contain only digits, dashes and one underscore.
		if (!WorldSettings.validName(name) || !stamp.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]{6}-[0-9]{4}")) { done.accept("restore-refused"); return; }
		// The target name must be free under the same rules as a new world.
		String collision = checkNewName(name);
		if (collision != null) { done.accept(collision); return; }
		Path base = plugin.owner().getDataFolder().toPath().resolve("backups");
		// The archive and its manifest follow delete's naming: name-deleted-stamp, and the same
		// path plus .yml.
		Path source = base.resolve(name + "-deleted-" + stamp);
		Path metadata = source.resolveSibling(source.getFileName() + ".yml");
		Path destination = paths.folder(name);
		try {
			// Validate the destination and the archive before reading anything from it.
			paths.checkDestructible(destination, protectedFolders(name));
			// Refuses a source that is not a real directory, has neither world data nor a legacy
			// kind, lacks its manifest, still has a reset marker, or for which
			// WorldPaths.coreWorld is true.
			if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS) || !WorldPaths.hasWorldData(source) && WorldPaths.legacyKind(source) == null || !Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)
					|| Files.exists(source.resolve(".vystorm-reset-pending")) || WorldPaths.coreWorld(source)) { done.accept("restore-refused"); return; }
			YamlConfiguration manifest = new YamlConfiguration();
			manifest.load(metadata.toFile());
			// The format must be 1 and the stored name must equal name exactly.
			if (manifest.getInt("format") != 1 || !name.equals(manifest.getString("name")) || !manifest.isConfigurationSection("settings")) { done.accept("restore-refused"); return; }
			WorldSettings restored = WorldSettings.read(name, manifest.getConfigurationSection("settings"));
			// Server worlds, custom-height worlds and settings with read problems are not
			// restored.
			if (restored.serverWorld || restored.customHeight() || !restored.problems.isEmpty()) { done.accept("restore-refused"); return; }
			// Held from here on; every path below releases it on the server thread.
			busy.add(WorldRegistry.key(name));
			plugin.tasks().async(() -> {
				Path stage = null;
				try {
					Files.createDirectories(destination.getParent());
					// The copy goes into a temporary sibling folder first, so the destination
					// appears only through a single move.
					stage = Files.createTempDirectory(destination.getParent(), ".restore-");
					WorldPaths.copyTree(source, stage, false);
					// The registry checks and the final move happen on the server thread, so no command can race them.
					Path prepared = stage;
					plugin.tasks().now(() -> {
						try {
							// Checked again at the last moment: the registry must be healthy and
							// the name still unused.
							if (plugin.registry().error() != null || plugin.registry().contains(name) || loaded(name) != null || Files.exists(destination)) throw new IOException("World name or registry changed during restore");
							Files.move(prepared, destination);
							plugin.registry().put(restored);
							// Reconnect links to this world that are still free.
							ConfigurationSection references = manifest.getConfigurationSection("references");
							if (references != null) for (String owner : references.getKeys(false)) {
								WorldSettings held = plugin.registry().get(owner); if (held == null) continue;
								// A link comes back only where the owner still has no link of that
								// kind and has not disabled that portal.
								if (held.nether.isEmpty() && !held.netherDisabled && name.equals(references.getString(owner + ".nether"))) held.nether = name;
								if (held.end.isEmpty() && !held.endDisabled && name.equals(references.getString(owner + ".end"))) held.end = name;
								if (held.respawnWorld.isEmpty() && name.equals(references.getString(owner + ".respawn-world"))) held.respawnWorld = name;
							}
							done.accept(plugin.saveRegistry() ? null : "save-retry");
						} catch (IOException failure) { plugin.owner().getLogger().log(Level.WARNING, "Restore failed for " + name, failure); done.accept("restore-refused"); }
						finally { busy.remove(WorldRegistry.key(name)); plugin.tasks().async(() -> discardStage(prepared)); }
					});
				} catch (IOException failure) {
					// The stage is removed here on the async thread before the failure is
					// reported.
					if (stage != null) discardStage(stage);
					plugin.owner().getLogger().log(Level.WARNING, "Restore failed for " + name, failure);
					plugin.tasks().now(() -> { busy.remove(WorldRegistry.key(name)); done.accept("restore-refused"); });
				}
			});
		} catch (IOException | InvalidConfigurationException failure) {
			plugin.owner().getLogger().log(Level.WARNING, "Backup validation failed for " + name, failure); done.accept("restore-refused");
		}
	}

	/**
	 * A cleanup failure is only logged.
	 */
	private void discardStage(Path stage) {
		try { WorldPaths.deleteTree(stage); } catch (IOException failure) { plugin.owner().getLogger().log(Level.WARNING, "Restore staging cleanup failed for " + stage, failure); }
	}

	// ------------------------------------------------------------ Regenerate

	/**
	 * Regenerates a world's terrain for a fresh start, keeping its configuration: the terrain is archived first and
	 * the world is recreated with the same settings; a new seed is optional.
	 * @param done receives null, "unknown-world", "server-world", "busy", "generator-missing", an unload error,
	 *             "refused", "save-retry", "regen-failed", "regenerated-restart" or "load-failed"
	 */
	void regenerate(String name, Long seed, java.util.function.Consumer<String> done) {
		// A manual regeneration archives under the 'regenerated' label.
		regenerate(name, seed, false, done);
	}

	/** A scheduled regeneration names its archive "scheduled" instead of "regenerated". */
	void regenerate(String name, Long seed, boolean scheduled, java.util.function.Consumer<String> done) {
		WorldSettings w = plugin.registry().get(name);
		if (w == null) { done.accept("unknown-world"); return; }
		World live = loaded(name);
		// If the world is not loaded, the settings flag decides.
		if (live != null && serverWorld(live) || w.serverWorld) { done.accept("server-world"); return; }
		if (busy(name)) { done.accept("busy"); return; }
		// The generator of another plugin must be available, otherwise the recreation would produce the wrong terrain.
		if (!w.generator.none() && generators.resolve(w.generator, w.biomeProvider, w.name).failed()) {
			done.accept("generator-missing"); return;
		}
		Path folder = folder(name);
		if (live != null) { String error = unload(name); if (error != null) { done.accept(error); return; } }
		try {
			paths.checkDestructible(folder, protectedFolders(name));
		} catch (IOException refused) {
			if (Files.exists(folder)) { plugin.owner().getLogger().warning(refused.getMessage()); done.accept("refused"); return; }
		}
		// Held during the async archive and released on the server thread.
		busy.add(WorldRegistry.key(name));
		Path backup = backupTarget(name, scheduled ? "scheduled" : "regenerated");
		boolean backupEnabled = plugin.owner().getConfig().getBoolean("delete.backup", true);
		// Remembers whether to load the world again if archiving fails cleanly.
		boolean reopenOriginal = live != null;
		// Disk I/O off the server thread, then back on the main thread for registry changes.
		plugin.tasks().async(() -> {
			String failure = null; Throwable archiveFailure = null;
			try {
				// archiveTerrain moves the terrain for this kind into backup; the backup is then
				// deleted when backups are off.
				WorldPaths.archiveTerrain(folder, w.kind, backup);
				// A new seed only takes hold when the level data is made anew, so it is archived too.
				if (seed != null && Files.exists(folder.resolve("level.dat"))) Files.move(folder.resolve("level.dat"), backup.resolve("level.dat"));
				if (!backupEnabled) try { WorldPaths.deleteTree(backup); }
					catch (IOException cleanup) { plugin.owner().getLogger().log(Level.WARNING, "Could not remove temporary backup " + backup, cleanup); }
			} catch (IOException failed) { archiveFailure = failed; failure = failed.toString(); }
			// Only a clean failure without a reset marker leaves the original folder intact and safe to load again.
			boolean intact = archiveFailure != null && archiveFailure.getSuppressed().length == 0
					&& Files.notExists(folder.resolve(".vystorm-reset-pending"));
			if (failure != null) plugin.owner().getLogger().log(Level.WARNING, "Regenerating " + name + " failed. Check "
					+ folder.resolve(".vystorm-reset-pending") + " and " + backup, archiveFailure);
			String result = failure;
			// A world that was loaded and failed with no suppressed exceptions and no reset marker
			// is loaded again; after any other failure it stays unloaded.
			boolean remount = reopenOriginal && intact;
			plugin.tasks().now(() -> {
				busy.remove(WorldRegistry.key(name));
				if (result != null) {
					if (remount) load(w);
					done.accept("regen-failed"); return;
				}
				// A new seed replaces the stored one only when one is given.
				if (seed != null) w.seed = seed;
				// Every regeneration gets a fresh generation id and loses its stored spawn.
				w.generation = UUID.randomUUID().toString();
				w.spawn = null;
				// Void worlds without a generator go through create(), so their platform and spawn
				// are built again; all other worlds are simply loaded.
				Outcome outcome = w.kind == WorldKind.VOID && w.generator.none() ? recreateVoid(w) : load(w);
				// The registry is saved before the result is judged, so the new seed and
				// generation are kept even if the load fails.
				if (!plugin.saveRegistry()) { done.accept("save-retry"); return; }
				done.accept(outcome.world() == null
						// A custom-height world is created by the server on the next restart.
						? w.customHeight() ? "regenerated-restart" : "load-failed" : null);
			});
		});
	}

	/** A void world needs its platform again, which create() places. */
	private Outcome recreateVoid(WorldSettings w) {
		// The entry is removed first, and create() puts it back once the world loads; when
		// create() fails it is put back here, so the saved registry keeps the world's settings.
		plugin.registry().remove(w.name);
		Outcome outcome = create(w);
		if (outcome.world() == null) plugin.registry().put(w);
		return outcome;
	}

	/** How a source must be prepared before its folder is copied. */
	enum CloneMode {
		/** Not loaded: only the folder is copied. */
		OFFLINE,
		/** Loaded registered world: unload, copy, load the original again afterwards. */
		RELOAD,
		/** Loaded world that must stay open: flush, copy, keep running. */
		LIVE
	}

	/**
	 * Unloaded sources are copied as they are. Loaded ones are unloaded around the copy unless
	 * they are server worlds or reserved (unregistered, flagged server world, custom height, or
	 * hidden and not autoloading), which are copied live. A loaded hidden world with autoload off,
	 * for example, is LIVE.
	 */
	static CloneMode cloneMode(boolean loaded, boolean serverWorld, WorldSettings source) {
		if (!loaded) return CloneMode.OFFLINE;
		boolean reservedWorld = source == null || source.serverWorld || source.customHeight()
				|| source.hidden && !source.autoload;
		return !serverWorld && !reservedWorld ? CloneMode.RELOAD : CloneMode.LIVE;
	}

	/** Players in a loaded source must confirm before it is evacuated or copied while running. */
	static String clonePlayersProblem(CloneMode mode, int players, boolean confirmed) {
		// No confirmation is needed for offline sources, empty worlds, or a request that is
		// already confirmed.
		if (mode == CloneMode.OFFLINE || players == 0 || confirmed) return null;
		return mode == CloneMode.RELOAD ? "clone-confirm-evacuate" : "clone-confirm-live";
	}

	/**
	 * Copies a world under a new name and loads it. A running world is flushed and its autosave switched off for the
	 * duration of the copy.
	 * @param done receives null or "unknown-world", "exists", "folder-exists", "bad-name", "busy", "refused",
	 *             "clone-failed", "clone-confirm-evacuate", "clone-confirm-live", "clone-height",
	 *             "clone-live-unsupported", an unload error, "load-failed" or "save-retry"
	 */
	void cloneWorld(String name, String copy, boolean confirmed, java.util.function.Consumer<String> done) {
		// done runs exactly once; all checks run before anything is unloaded, flushed or held.
		WorldSettings source = plugin.registry().get(name);
		World live = loaded(name);
		// A data pack dimension cannot be copied as a plain folder.
		if (source != null && source.customHeight()) { done.accept("clone-height"); return; }
		// An unregistered world can still be copied as long as it is loaded.
		if (source == null && live == null) { done.accept("unknown-world"); return; }
		String failure = checkNewName(copy);
		if (failure != null) { done.accept(failure); return; }
		if (busy(name)) { done.accept("busy"); return; }
		Path from = folder(name), to = paths.folder(copy);
		// The target folder must lie strictly inside the root folder.
		if (!WorldPaths.strictlyInside(paths.root(), to)) { done.accept("refused"); return; }
		CloneMode mode = cloneMode(live != null, live != null && serverWorld(live), source);
		int online = live == null ? 0 : live.getPlayers().size();
		String confirmProblem = clonePlayersProblem(mode, online, confirmed);
		if (confirmProblem != null) { done.accept(confirmProblem); return; }
		// A live copy needs flush support; without it the request is refused before anything
		// changes.
		if (mode == CloneMode.LIVE && !WorldCompat.INSTANCE.canFlush()) { done.accept("clone-live-unsupported"); return; }
		Map<UUID, Location> returning = new HashMap<>();
		// Player positions are saved before the unload so the players can be offered a way back
		// afterwards.
		if (mode == CloneMode.RELOAD) for (Player inside : live.getPlayers()) returning.put(inside.getUniqueId(), inside.getLocation());
		// The autosave state is recorded so it can be restored after a live copy.
		boolean wasAutoSave = live != null && live.isAutoSave();
		if (mode == CloneMode.RELOAD) {
			String unloadFailure = unload(name);
			if (unloadFailure != null) { done.accept(unloadFailure); return; }
		} else if (mode == CloneMode.LIVE) {
			// Order matters: save the chunks, switch autosave off, copy. The tick continues the whole time.
			WorldCompat.INSTANCE.flush(live);
			live.setAutoSave(false);
		}
		World liveSource = mode == CloneMode.LIVE ? live : null;
		// Both names are held, so no other operation touches the source or the copy during the
		// copy.
		busy.add(WorldRegistry.key(name)); busy.add(WorldRegistry.key(copy));
		plugin.tasks().async(() -> {
			String error = null;
			try { WorldPaths.copyTree(from, to); }
			catch (IOException failed) {
				error = failed.toString();
				plugin.owner().getLogger().log(Level.WARNING, "Cloning " + name + " failed", failed);
				// A partial copy is removed, and any failure while removing it is ignored.
				try { WorldPaths.deleteTree(to); } catch (IOException ignored) { /* best effort */ }
			}
			String result = error;
			plugin.tasks().now(() -> {
				busy.remove(WorldRegistry.key(name)); busy.remove(WorldRegistry.key(copy));
				// Autosave is restored only if the source is still loaded.
				if (liveSource != null && Bukkit.getWorld(liveSource.getUID()) != null) liveSource.setAutoSave(wasAutoSave);
				if (mode == CloneMode.RELOAD) {
					// The source is loaded again whatever the copy result, because it was unloaded
					// for the copy.
					Outcome reloaded = load(source);
					if (reloaded.world() == null) plugin.owner().getLogger().warning("World " + name + " could not be loaded again after copying it; load it with /worlds load " + name);
				}
				// If the source did not come back, no return offers are made.
				World reloaded = loaded(name);
				if (reloaded != null) returning.forEach((id, spot) -> {
					Player inside = Bukkit.getPlayer(id);
					// Only players who are still in the main world, where evacuate sent them, are
					// offered the way back.
					if (inside != null && inside.getWorld().equals(fallback().getWorld()))
						plugin.dialogs().confirm(plugin.owner(), inside, name,
								plugin.lang().plain(inside, "return-copy", "world", name),
								() -> { if (loaded(name) != reloaded) return; spot.setWorld(reloaded); plugin.teleports().send(inside, spot, ok -> {}); }, () -> {},
								OfflinePlayer::isOnline);
				});
				if (result != null) { done.accept("clone-failed"); return; }
				// Settings come from the source entry, or from the live world's environment and
				// seed when the source is unregistered.
				WorldSettings copied = copyOf(source, live, copy);
				Outcome created = load(copied);
				// A copy that fails to load is not registered, and its folder stays on disk.
				if (created.world() == null) { done.accept("load-failed"); return; }
				plugin.registry().put(copied);
				done.accept(plugin.saveRegistry() ? null : "save-retry");
			});
		});
	}

	/** Settings for the copy: links to other worlds are cleared, the rest of the configuration is copied. */
	static WorldSettings copyOf(WorldSettings source, World live, String name) {
		// Settings read back with problems are passed on as read.
		WorldSettings copied = new WorldSettings(name);
		// Copies of server worlds and hidden, non-autoloading worlds become ordinary autoloading worlds.
		boolean adopted = source != null && (source.serverWorld || source.hidden && !source.autoload);
		if (source != null) {
			YamlConfiguration raw = new YamlConfiguration();
			// Round-trips through YAML, so the copy is built from serialised values rather than
			// from the source object.
			source.write(raw); copied = WorldSettings.read(name, raw);
		} else {
			copied.kind = WorldKind.of(live.getEnvironment()); copied.seed = live.getSeed();
		}
		// Reset schedules and server-world status never carry over to a copy.
		copied.serverWorld = false; copied.reset = "off"; copied.resetMaintenance = false;
		copied.nether = ""; copied.end = ""; copied.netherDisabled = false; copied.endDisabled = false; // a copy lives alone
		copied.displayName = "";
		if (adopted) { copied.autoload = true; copied.hidden = false; }
		return copied;
	}

	/** Loads the chunks within radius blocks of the point, then runs then on the main thread. */
	void loadAround(World world, int x, int z, int radius, Runnable then) {
		// The block radius is rounded up to whole chunks: 0 gives r=0 (one chunk), 1 to 16 give 1,
		// and 17 gives 2. Then (2r+1)² chunks are requested, and negative radii act as 0.
		int r = Math.max(0, (radius + 15) >> 4);
		List<CompletableFuture<Chunk>> futures = new ArrayList<>();
		for (int cx = (x >> 4) - r; cx <= (x >> 4) + r; cx++)
			for (int cz = (z >> 4) - r; cz <= (z >> 4) + r; cz++)
				futures.add(plugin.core().compat().platform().getChunkAtAsync(world, cx, cz));
		// then runs once every load has finished, even if some of them failed.
		CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
				.whenComplete((ignored, failure) -> plugin.tasks().now(then));
	}

	/**
	 * Returns the map's live key set, so later changes to loadErrors show through it.
	 */
	Collection<String> loadErrorNames() { return loadErrors.keySet(); }
}
