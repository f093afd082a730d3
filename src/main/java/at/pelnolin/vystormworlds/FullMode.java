/*
 * Runs the full Worlds plugin on top of the Vystorm core. onEnable builds every service from the
 * core API, registers listeners, commands and menus, and schedules repeating timers. The actual
 * world work (adopting, autoloading, applying settings) waits for startup, which runs one tick
 * later. The started, startupApplied and unsavedRegistry flags carry state between startup, reload
 * and saveRegistry, so a broken worlds.yml or a failed save never causes worlds to be changed from
 * stale or lost data. Other classes reach the shared services through the package-private
 * accessors, and onDisable flushes exploration data and releases chunk tickets.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.CoreApi;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditorInterface;
import Vystorm.vystorm_core._uiMethods.settings.SettingPolicy;
import Vystorm.vystorm_core.compat.dialog.DialogInterface;
import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.schedule.TaskGroup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns startup, services and runtime state for the full Worlds plugin.
 */
final class FullMode implements Listener {
    private final JavaPlugin owner;
	/**
	 * The services below are assigned in onEnable and are null before it runs; templates stays
	 * null when its constructor fails, which is why the placeholder source and the timers
	 * null-check fields.
	 */
	private API core;
	private Lang lang;
	private TaskGroup tasks;
	private WorldRegistry registry;
	private WorldManager manager;
	private Teleports teleports;
	private PlayerRules rules;
	private PortalLinks links;
	private GroupSwitcher switcher;
	private Menus menus;
	private WorldsCommand commands;
	private WorldResets resets;
	private TemplateVisits templates;
	private BorderEvents borders;
	/**
	 * Set at the first line of startup even when worlds.yml is unreadable, so reload and
	 * worldLoaded know the scheduled startup tick has already passed.
	 */
	private boolean started;
	/**
	 * True only once startup got past the worlds.yml check; reload runs the skipped startup while
	 * this is false.
	 */
	private boolean startupApplied;
	/**
	 * True after a failed save of a readable registry; reload then keeps the in-memory entries
	 * instead of reloading from disk, which would drop the pending changes.
	 */
	private boolean unsavedRegistry;
	/**
	 * Mirrors what is currently registered with the core, so updateTutorial acts only when the
	 * configured value differs.
	 */
	private boolean tutorialRegistered;
	private ExploredWorlds explored;
	private ChunkGenerator voidGenerator;
	private AuditLog auditLog;

	/** Spigot resource id for the update check. */
	static final int SPIGOT_RESOURCE = 140132;

	FullMode(JavaPlugin owner) {
		this.owner = owner;
	}

	JavaPlugin owner() {
		return owner;
	}
	/**
	 * Holds the YAML error location from the last readConfig, or null when the file parsed.
	 */
	private String configProblem;

	void onEnable() {
		// Throws when no core API is available, so enabling fails before any state is set.
		core = CoreApi.api().orElseThrow();
		registerUpdateCheck(owner, core);
		// Writes the default file first so readConfig always has a config.yml to check.
		owner.saveDefaultConfig();
		readConfig();
		lang = core.lang().register(owner);
		// Must follow readConfig and lang, because it reads tutorial.enabled and logs through the
		// core.
		updateTutorial();

		tasks = core.tasks().of(owner, "worlds");
		registry = new WorldRegistry(owner.getDataFolder().toPath().resolve("worlds.yml"), core.data().files(), true);
		// A failed load only logs here; registry.error() stays set and startup then refuses to
		// touch worlds.
		loadRegistry();
		explored = new ExploredWorlds(owner.getDataFolder().toPath().resolve("explored.yml"),
				core.data().files());
		// The store is kept despite a read problem; reload replaces it and tries the file again.
		if (explored.problem() != null) {
			owner.getLogger().severe(explored.problem());
		}
		manager = new WorldManager(this, WorldPaths.detect(owner.getServer()),
				new Generators(owner.getServer().getPluginManager(), owner));
		if (!manager.paths().customHeights()) {
			owner.getLogger().info("Custom build heights unavailable: this server has no supported "
					+ "custom-dimension loader.");
		}
		if (!WorldCompat.INSTANCE.canFlush()) {
			owner.getLogger().info("Live world cloning unavailable: this server has no flush-save API; "
					+ "own worlds can still be unloaded and cloned.");
		}
		teleports = new Teleports(this);
		switcher = new GroupSwitcher(new StateStore(owner.getDataFolder().toPath().resolve("groups"),
				core.data().files()));
		rules = new PlayerRules(this);
		links = new PortalLinks(this);
		menus = new Menus(this);
		try {
			templates = new TemplateVisits(this);
		} catch (Exception failure) {
			owner.getLogger().severe("Visit templates unavailable; preserving templates.yml: " + failure);
		}
		VystormWorldsApi.attach(this);

		PluginManager pm = owner.getServer().getPluginManager();
		pm.registerEvents(this, owner);
		pm.registerEvents(rules, owner);
		rules.handleSharedEvents(core.priority().stages());
		links.handleSharedEvents(core.priority().stages());
		pm.registerEvents(menus, owner);
		commands = new WorldsCommand(this);
		core.command().register(owner, lang, WorldsCommand.commandSpec(commands));
		registerCore();

		// Timers at 20 ticks per second: lock enforcement every 10 s, resets from tick 1 then
		// every 20 s, borders every 20 s, templates every second, exploration save every minute.
		tasks.later(1, this::startup);
		tasks.timer(200, 200, this::enforceLocks);
		resets = new WorldResets(this);
		tasks.timer(1, 400, resets::tick);
		borders = new BorderEvents(this);
		tasks.timer(400, 400, borders::tick);
		// Apply the configured borders to worlds that are already loaded.
		for (WorldSettings w : registry().all()) {
			World loaded = WorldManager.loaded(w.name);
			if (loaded != null) {
				borders.apply(loaded, w);
			}
		}
		tasks.timer(20, 20, () -> { if (templates != null) { templates.tick(); }});
		tasks.timer(1200, 1200, this::saveExplored);
	}

	/** Records the player's visit to their current world for the rankings. */
	void explored(Player player) {
		// Counting is skipped entirely while rankings.enabled is off.
		if (explored == null || player == null
				|| !Features.on(owner.getConfig(), "rankings.enabled")) {
			return;
		}
		WorldSettings w = settings(player.getWorld());
		// Only registered, visible worlds count, and never core worlds or worlds entered during a
		// visit.
		if (w != null && !w.hidden && rules != null && !rules.coreWorld(player.getWorld())
				&& !rules.inVisit(player)) {
			explored.record(player.getUniqueId(), player.getName(), w.name);
		}
	}

	private void saveExplored() {
		// The store and its snapshot are captured here on the main thread, so the async write
		// keeps its own copy even if reload swaps the explored field meanwhile.
		ExploredWorlds store = explored;
		ExploredWorlds.Snapshot changes = store == null ? null : store.takeChanges();
		// A null snapshot means there are no changes to write.
		if (changes == null) {
			return;
		}
		tasks.async(() -> {
			try {
				store.write(changes);
			} catch (IOException failure) {
				owner.getLogger().warning("Could not save explored.yml: " + failure.getMessage());
				// Report the failure back on the main thread.
				tasks.later(1, store::failed);
			}
		});
	}

	private void applyRankings() {
		if (core == null) {
			return;
		}
		// Cores without the capability query count as not having the capability.
		boolean has;
		try {
			// Any exception or linkage error from the query is treated as the capability being
			// absent.
			has = CoreApi.has("placeholder-rankings");
		} catch (RuntimeException | LinkageError old) {
			has = false;
		}
		WorldsPlaceholders.rankings(core.placeholders(), owner, has,
				Features.on(owner.getConfig(), "rankings.enabled"), explored, lang,
				owner.getLogger());
	}

	API core() {
		return core;
	}

	/**
	 * Closes templates and borders and syncs portal links with false before the API is detached
	 * and the task group is closed.
	 */
	void onDisable() {
		if (templates != null) {
			templates.close();
		}
		if (borders != null) {
			borders.close();
		}
		if (links != null) {
			links.sync(false);
		}
		VystormWorldsApi.detach();
		if (tasks != null) {
			tasks.close();
		}
		if (explored != null) {
			// This final write runs synchronously on the disabling thread, after the task group is
			// closed.
			try {
				explored.write(explored.takeChanges());
			} catch (IOException failure) {
				owner.getLogger().warning("Could not save explored.yml: " + failure.getMessage());
			}
		}
		// Release the chunk tickets this plugin holds.
		for (World world : owner.getServer().getWorlds()) {
			world.removePluginChunkTickets(owner);
		}
	}

	private void registerCore() {
		// Each registration sits in its own try, so a core without one feature only loses that
		// entry; optional features log at FINE, missing placeholders at warning level.
		API api = core;
		try {
			api.settings().config().register(owner, "config.yml", this::reload);
			describeSwitches(api.settings().config(), owner, lang);
		} catch (RuntimeException failure) {
			owner.getLogger().log(Level.FINE, "No config editor", failure);
		}
		try {
			WorldsPlaceholders.register(api.placeholders(), owner, lang, placeholderSource());
		} catch (RuntimeException failure) {
			owner.getLogger().warning("Placeholders not registered: " + failure);
		}
		applyRankings();
		try {
			// The two main-menu entries are a fallback for when menus.registerPanels returns
			// false; their visibility predicates read the live config, so toggling a feature hides
			// the entry without re-registering.
			if (!menus.registerPanels()) {
			api.gui().registerMenu(owner, "worlds", lang.ref("vmenu-worlds"),
					Material.FILLED_MAP,
					p -> p.hasPermission("vystormworlds.use")
							&& Features.on(owner.getConfig(), "selector.enabled"),
					p -> menus.selector(p, 0), MenuCategory.WORLD.group(),
					lang.ref("vmenu-worlds-desc"));
			api.gui().registerMenu(owner, "worlds-admin", lang.ref("vmenu-admin"),
					Material.COMPASS,
					p -> p.hasPermission("vystormworlds.admin")
							&& Features.on(owner.getConfig(), "admin-menu.enabled"),
					p -> menus.admin(p, 0), MenuCategory.ADMIN.group(),
					lang.ref("vmenu-admin-desc"));
			}
		} catch (RuntimeException failure) {
			owner.getLogger().log(Level.FINE, "No Core main menu entry", failure);
		}
		try {
			AdminEntries.register(this);
		} catch (RuntimeException failure) {
			owner.getLogger().log(Level.FINE, "No admin module", failure);
		}
		try {
			WorldSection.register(this);
		} catch (RuntimeException failure) {
			owner.getLogger().log(Level.FINE, "No settings section", failure);
		}
	}

	/** Registers the Spigot update check for this plugin. */
	static void registerUpdateCheck(Plugin plugin, API core) {
		core.admin().updates().spigot(plugin, SPIGOT_RESOURCE);
	}

	/**
	 * Static so it needs only the editor, plugin and language; every path gets its label and
	 * description keys from Features.
	 */
	static void describeSwitches(ConfigEditorInterface config, Plugin plugin, Lang lang) {
		// Labels and descriptions for the switches and top-level settings.
		for (String path : Features.SWITCHES) {
			config.label(plugin, path, lang.ref(Features.labelKey(path)),
					lang.ref(Features.descriptionKey(path)));
		}
		for (String path : Features.TOP_LEVEL) {
			config.label(plugin, path, lang.ref(Features.labelKey(path)),
					lang.ref(Features.descriptionKey(path)));
		}
		// Declared feature switches.
		for (String path : Features.DECLARED) {
			config.feature(plugin, path, lang.ref(Features.labelKey(path)),
					lang.ref(Features.descriptionKey(path)));
		}
		// Marks tutorial.enabled as applied on reload, which reload honours by calling
		// updateTutorial.
		config.activation(plugin, "tutorial.enabled", SettingPolicy.Activation.RELOAD);
	}

	WorldsPlaceholders.Source placeholderSource() {
		// The anonymous source reads the current fields on every call, so placeholders see
		// services replaced later and fall back to the default group, no next reset or an empty
		// list while a service is null.
		return new WorldsPlaceholders.Source() {
			@Override
			public WorldSettings settings(World world) {
				return FullMode.this.settings(world);
			}

			@Override
			public String group(World world) {
				return rules == null ? defaultGroup() : rules.groupOf(world);
			}

			@Override
			public boolean groupsOn() {
				// Read directly with a default of true rather than through Features.on.
				return owner.getConfig().getBoolean("groups.enabled", true);
			}

			@Override
			public boolean resetsOn() {
				return Features.on(owner.getConfig(), "reset.enabled");
			}

			@Override
			public boolean templatesOn() {
				return Features.on(owner.getConfig(), "templates.enabled");
			}

			@Override
			public boolean entryRulesOn() {
				return Features.on(owner.getConfig(), "entry-rules.enabled");
			}

			@Override
			public ZonedDateTime nextReset(String world) {
				return resets == null ? null : resets.nextReset(world);
			}

			@Override
			public Collection<WorldSettings> all() {
				return registry == null ? List.of() : registry.all();
			}

			@Override
			public World loaded(String name) {
				return WorldManager.loaded(name);
			}

			@Override
			public boolean inVisit(Player player) {
				return rules != null && rules.inVisit(player);
			}
		};
	}

	private void startup() {
		// Set before the registry check, so reload knows this tick has already run even when
		// startup stops early.
		started = true;
		if (registry.error() != null) {
			owner.getLogger().severe("worlds.yml could not be read (" + registry.error() + "). "
					+ "No world is loaded or changed until it is fixed and /worlds reload is run.");
			return;
		}
		startupApplied = true;
		// Adoption comes before autoload so adopted worlds are in the registry before the apply
		// loop below.
		adoptLoaded();
		if (owner.getConfig().getBoolean("autoload", true)) {
			for (WorldSettings w : registry.all()) {
				// Worlds already loaded are not loaded a second time.
				if (w.autoload && WorldManager.loaded(w.name) == null) {
					WorldManager.Outcome outcome = manager.load(w);
					// A null world means the load failed; only successes are logged here.
					if (outcome.world() != null) {
						owner.getLogger().info("Loaded world " + w.name);
					}
				}
			}
		}
		for (WorldSettings w : registry.all()) {
			World world = WorldManager.loaded(w.name);
			if (world == null) {
				continue;
			}
			// A custom-height world that is loaded now has no load error left.
			if (w.customHeight()) {
				manager.clearLoadError(w.name);
			}
			// The seed is filled in only when unset, so a stored seed is never overwritten by the
			// live one.
			if (w.seed == null) {
				w.seed = world.getSeed();
			}
			// Only void worlds with a custom height, no stored spawn and no generator get a
			// platform built.
			if (w.customHeight() && w.kind == WorldKind.VOID && w.spawn == null
					&& w.generator.none()) {
				WorldManager.platform(world, w);
			}
			manager.apply(world, w);
		}
		for (String problem : registry.problems()) {
			owner.getLogger().warning("worlds.yml: " + problem);
		}
		// Persists adopted worlds and filled-in seeds in one save.
		saveRegistry();
		links.sync();
		rules.recheckAll();
		// Count players who were already online.
		for (Player online : owner.getServer().getOnlinePlayers()) {
			explored(online);
		}
	}

	/**
	 * Adds loaded worlds that worlds.yml does not know yet to it, under the default group.
	 */
	private void adoptLoaded() {
		// Relies on rules being set, which holds because startup is only scheduled after onEnable
		// creates it.
		if (!owner.getConfig().getBoolean("adopt-loaded-worlds", true)) {
			return;
		}
		List<World> additions = owner.getServer().getWorlds().stream()
				.filter(world -> settings(world) == null && !rules.coreWorld(world)
						&& WorldSettings.validName(world.getName()))
				.toList();
		if (!additions.isEmpty()) {
			// One line listing everything, rather than one info line per World.
			owner.getLogger().info("Adopting loaded worlds: "
					+ additions.stream().map(WorldInfo::getName).toList());
		}
		for (World world : additions) {
			WorldSettings w = new WorldSettings(world.getName());
			w.kind = WorldKind.of(world.getEnvironment());
			w.seed = world.getSeed();
			w.serverWorld = WorldManager.serverWorld(world);
			// Adopted worlds are not loaded automatically.
			w.autoload = false;
			// Worlds loaded by another plugin are hidden.
			w.hidden = !w.serverWorld;
			w.group = defaultGroup();
			w.structures = world.canGenerateStructures();
			w.pvp = world.getPVP();
			w.monsters = world.getAllowMonsters();
			w.animals = world.getAllowAnimals();
			// Index 0 is the generator string from bukkit.yml and index 1 the biome provider, as
			// their use below shows.
			String[] bukkit = Generators.bukkitYml(Path.of("bukkit.yml"), world.getName());
			try {
				// Parse failures are swallowed so one bad generator entry does not stop the
				// adoption of the remaining worlds.
				w.generator = GeneratorSpec.parse(bukkit[0]);
			} catch (IllegalArgumentException ignored) {
				// An unparsable generator leaves the default in place.
			}
			w.biomeProvider = bukkit[1];
			// Heights are copied only for worlds in this plugin's own namespace; for example min
			// height -64 and max 320 give minY -64 and height 384.
			if (world.getKey().getNamespace().equals("vystormworlds")) {
				w.minY = world.getMinHeight();
				w.height = world.getMaxHeight() - world.getMinHeight();
			}
			owner.getLogger().info("Added loaded world " + world.getName() + " to worlds.yml"
					+ (w.serverWorld ? "" : " (hidden, loaded by another plugin)"));
			registry.put(w);
		}
	}

	/** null when config.yml can be read; otherwise its YAML error. */
	String configProblem() {
		return configProblem;
	}

	/** Loads config.yml only when it parses; otherwise the settings read before stay in use. */
	boolean readConfig() {
		// The file is checked before reloadConfig, so a broken file never replaces the settings
		// currently in memory.
		configProblem = YamlCheck.problem(new File(owner.getDataFolder(), "config.yml"));
		if (configProblem != null) {
			owner.getLogger().severe("config.yml has a YAML error at " + configProblem + ". The file was left unchanged and the settings read before stay in use; "
					+ "fix it and run /worlds reload.");
			return false;
		}
		owner.reloadConfig();
		return true;
	}

	private void updateTutorial() {
		boolean enabled = Features.on(owner.getConfig(), "tutorial.enabled");
		// No change means nothing to register or unregister.
		if (enabled == tutorialRegistered) {
			return;
		}
		try {
			if (enabled) {
				core.registerTutorial(owner);
			} else if (!core.gui().unregisterMenu(owner, "tutorial")) {
				return;
			}
			tutorialRegistered = enabled;
		} catch (RuntimeException | LinkageError unavailable) {
			owner.getLogger().warning("Tutorial change requires a restart on this Core: " + unavailable);
		}
	}

	void reload() {
		// The command listing and group separation are captured before readConfig so they can be
		// compared with the new values.
		Map<String, Boolean> listed = WorldsCommand.listing(owner.getConfig());
		List<String> previousParts = owner.getConfig().getStringList("groups.separate");
		boolean read = readConfig();
		List<String> newParts = owner.getConfig().getStringList("groups.separate");
		if (read && !previousParts.equals(newParts)) {
			owner.getLogger().info("Changing inventory-group separation from " + previousParts
					+ " to " + newParts + ". Inactive fields remain saved.");
		}
		// The command tree is refreshed only when the listing actually changed after a successful
		// read.
		if (read && core != null && !listed.equals(WorldsCommand.listing(owner.getConfig()))) {
			core.command().refresh();
		}
		if (lang != null) {
			lang.reload();
		}
		if (started && read) {
			updateTutorial();
		}
		// Retry visit templates that could not start before.
		if (started && templates == null) {
			try {
				templates = new TemplateVisits(this);
				owner.getLogger().info("Visit templates available after reload.");
			} catch (Exception failure) {
				owner.getLogger().warning("Visit templates still unavailable: " + failure);
			}
		}
		// Reopen explored.yml when it could not be read before.
		if (explored != null && explored.problem() != null) {
			// The new store replaces the old one; an async save already running still holds the
			// old store.
			explored = new ExploredWorlds(owner.getDataFolder().toPath().resolve("explored.yml"),
					core.data().files());
			if (explored.problem() == null) {
				owner.getLogger().info("Exploration counting resumed after reload.");
			} else {
				owner.getLogger().warning(explored.problem());
			}
		}
		// Re-apply the rankings for the current configuration.
		applyRankings();
		// Pending changes take priority: worlds.yml is not reread, and the method returns before
		// any apply or sync.
		if (unsavedRegistry) {
			owner.getLogger().warning(
					"Pending worlds.yml changes retained. Run /worlds reload retry-save after fixing storage.");
			return;
		}
		if (!loadRegistry()) {
			return;
		}
		// Before the first startup tick nothing is applied, because startup will do it.
		if (!started) {
			return;
		}
		// worlds.yml was unreadable at startup, so run the skipped startup now.
		if (!startupApplied) {
			startup();
			return;
		}
		// The normal reload path re-applies settings to loaded worlds only; it does not autoload
		// or adopt.
		for (WorldSettings w : registry.all()) {
			World world = WorldManager.loaded(w.name);
			if (world != null) {
				manager.apply(world, w);
			}
		}
		links.sync();
		rules.recheckAll();
	}

	private boolean loadRegistry() {
		// On failure registry.error() stays set, and saveRegistry then refuses to write.
		if (registry.load()) {
			return true;
		}
		owner.getLogger().severe("worlds.yml could not be read: " + registry.error() + ". "
				+ "It is left untouched; fix it and run /worlds reload.");
		return false;
	}

	boolean unsavedRegistry() {
		return unsavedRegistry;
	}

	boolean saveRegistry() {
		try {
			// False here means the registry refused to save because it was unreadable at load.
			if (registry.save()) {
				unsavedRegistry = false;
				return true;
			}
			owner.getLogger().warning(
					"worlds.yml is not saved because it could not be read at load (" + registry.error() + ")");
		} catch (IOException failure) {
			owner.getLogger().log(Level.SEVERE, "Could not save worlds.yml", failure);
		}
		// An IOException on a readable registry sets the flag to true, keeping changes pending; a
		// refusal because of a read error sets it to false.
		unsavedRegistry = registry.error() == null;
		return false;
	}

	private void enforceLocks() {
		if (!Features.on(owner.getConfig(), "world-rules.enabled")) {
			return;
		}
		for (WorldSettings w : registry.all()) {
			// Worlds whose time and weather locks are both "off" need nothing done.
			if ("off".equals(w.timeLock) && "off".equals(w.weatherLock)) {
				continue;
			}
			World world = WorldManager.loaded(w.name);
			if (world != null) {
				manager.applyLocks(world, w);
			}
		}
	}

	/** Applies the stored settings to a newly loaded world and resyncs the portal links. */
	@EventHandler
	public void worldLoaded(WorldLoadEvent event) {
		WorldSettings w = settings(event.getWorld());
		// Before startup, worlds loaded are left for startup's own apply loop.
		if (w != null && started) {
			manager.apply(event.getWorld(), w);
		}
		if (started) {
			// The link sync is deferred one tick instead of running inside the load event.
			tasks.later(1, links::sync);
		}
	}

	/**
	 * Releases the public API registrations held by a disabled plugin.
	 */
	@EventHandler
	public void pluginDisabled(PluginDisableEvent event) {
		VystormWorldsApi.release(event.getPlugin());
	}

	WorldSettings settings(World world) {
		// A null world has no settings.
		if (world == null) {
			return null;
		}
		WorldSettings w = registry.get(world.getName());
		// Falls back to the key for worlds in this plugin's namespace; for example a world keyed
		// vystormworlds:arena whose name is not registered resolves to the entry "arena".
		if (w == null && world.getKey().getNamespace().equals("vystormworlds")) {
			w = registry.get(world.getKey().getKey());
		}
		return w;
	}

	Set<String> usedNames() {
		// Collects lower-cased world names, world keys and registered names; a name in this set is
		// taken by a loaded world or a registry entry.
		Set<String> names = new HashSet<>();
		for (World world : owner.getServer().getWorlds()) {
			names.add(world.getName().toLowerCase(Locale.ROOT));
			names.add(world.getKey().getKey());
		}
		for (WorldSettings w : registry.all()) {
			names.add(w.name.toLowerCase(Locale.ROOT));
		}
		return names;
	}

	ChunkGenerator voidGenerator() {
		// Created on first use and then reused for every caller.
		if (voidGenerator == null) {
			voidGenerator = new VoidGenerator();
		}
		return voidGenerator;
	}

	/**
	 * Generates no terrain, caves, decorations, mobs or structures; the fixed spawn is the centre
	 * of block 0,0 at WorldManager.platformY.
	 */
	static final class VoidGenerator extends ChunkGenerator {
		@Override
		public Location getFixedSpawnLocation(World world, Random random) {
			return new Location(world, 0.5, WorldManager.platformY(world), 0.5);
		}

		@Override
		public boolean shouldGenerateNoise() { return false; }
		@Override
		public boolean shouldGenerateSurface() { return false; }
		@Override
		public boolean shouldGenerateCaves() { return false; }
		@Override
		public boolean shouldGenerateDecorations() { return false; }
		@Override
		public boolean shouldGenerateMobs() { return false; }
		@Override
		public boolean shouldGenerateStructures() { return false; }
	}

	boolean separateNewFamilies() {
		// Separation needs both groups.enabled (default true) and groups.new-family (default
		// false).
		return owner.getConfig().getBoolean("groups.enabled", true)
				&& owner.getConfig().getBoolean("groups.new-family", false);
	}

	/** A new World's inventory group: its lower-case name when new families are separated, else the default group. */
	String newGroup(String name) {
		String group = name.toLowerCase(Locale.ROOT);
		// For example "Arena" becomes group "arena" when separation is on and the name is a valid
		// group, otherwise the default group.
		return separateNewFamilies() && WorldSettings.validGroup(group) ? group : defaultGroup();
	}

	String loadDetail(CommandSender sender, String detail) {
		// Players get a localized hint chosen by keywords; the console and a null detail pass
		// through unchanged. For example "Generator missing" maps to load-generator-detail, "data
		// pack height" to load-height-detail.
		if (sender instanceof Player && detail != null) {
			String reason = detail.toLowerCase(Locale.ROOT);
			String key = reason.contains("generator") || reason.contains("biome")
					|| reason.contains("load: startup") ? "load-generator-detail"
							: reason.contains("height") || reason.contains("data pack")
									? "load-height-detail" : "load-log-detail";
			return lang.plain(sender, key);
		}
		return detail;
	}

	String backupPolicy() {
		// Returns one of two key names depending on delete.backup, which defaults to true.
		return owner.getConfig().getBoolean("delete.backup", true) ? "backup-kept" : "backup-skipped";
	}

	String defaultGroup() {
		String group = owner.getConfig().getString("default-group", "default");
		// An invalid configured group falls back to "default".
		return WorldSettings.validGroup(group) ? group : "default";
	}

	Lang lang() {
		return lang;
	}

	TemplateVisits templates() {
		return templates;
	}

	DialogInterface dialogs() {
		return core.dialogs();
	}

	TaskGroup tasks() {
		return tasks;
	}

	WorldRegistry registry() {
		return registry;
	}

	WorldResets resets() {
		return resets;
	}

	BorderEvents borders() {
		return borders;
	}

	WorldManager manager() {
		return manager;
	}

	Teleports teleports() {
		return teleports;
	}

	PlayerRules rules() {
		return rules;
	}

	PortalLinks links() {
		return links;
	}

	GroupSwitcher switcher() {
		return switcher;
	}

	Menus menus() {
		return menus;
	}

	/** The audit log, created on first use. */
	AuditLog auditLog() {
		// Created lazily, so it exists only once something is audited.
		if (auditLog == null) {
			auditLog = AuditLog.of(this);
		}
		return auditLog;
	}

	/**
	 * Records one audit entry; does nothing before the task group exists. Actions without an
	 * ATTEMPT or FAILED prefix are recorded as DONE.
	 */
	void audit(CommandSender sender, String world, String action) {
		// Before onEnable sets tasks, audit calls are dropped.
		if (tasks == null) {
			return;
		}
		boolean player = sender instanceof Player;
		// The enabled flag is passed on rather than checked here; a null sender is recorded as
		// CONSOLE with no UUID, and for example "delete" becomes "DONE delete" while "FAILED
		// delete" stays as given.
		auditLog().record(Features.on(owner.getConfig(), "audit.enabled"),
				sender == null ? "CONSOLE" : sender.getName(),
				player ? ((Player) sender).getUniqueId() : null, world,
				(action.startsWith("ATTEMPT ") || action.startsWith("FAILED ")) ? action : "DONE " + action);
	}

	WorldsCommand commands() {
		return commands;
	}
}
