/*
 * Runs the admin template commands (list, create, duration, retire, close, open), which are
 * persisted through a TemplateStore, and player visits to worlds built from those templates
 * through the core world manager. A visit registers the template's world lazily through spec. The
 * registered set records which world ids this object registered, and active, leave, visiting and
 * tick treat a visit as a template visit only when its world id is in that set. tick must be
 * called repeatedly to warn visitors once and then force them out when time runs out. close
 * releases every world of the owner and resets all per-player state.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.worlds.ExitReason;
import Vystorm.vystorm_core.worlds.ManagedWorld;
import Vystorm.vystorm_core.worlds.SpawnPoint;
import Vystorm.vystorm_core.worlds.Visit;
import Vystorm.vystorm_core.worlds.VisitHooks;
import Vystorm.vystorm_core.worlds.VisitPolicy;
import Vystorm.vystorm_core.worlds.VisitResult;
import Vystorm.vystorm_core.worlds.WorldSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Owns managed-world templates and the player visits to them. */
final class TemplateVisits {
    private final FullMode plugin;
    private final TemplateStore store;
    private final LongSupplier clock;
    /**
     * Players who already got the expiry warning for their current visit; the leaving hook and
     * close clear entries.
     */
    private final Set<UUID> warned = new HashSet<>();
    /**
     * World ids this object has registered with the core world manager; entries are added in visit
     * and removed in unregister or close.
     */
    private final Set<String> registered = new HashSet<>();
    /**
     * Players who already got the timeout message, so repeated exit attempts on later ticks don't
     * repeat it.
     */
    private final Set<UUID> expiredNotice = new HashSet<>();

    /**
     * Uses wall-clock milliseconds; the second constructor lets any millisecond clock drive tick's
     * expiry maths.
     */
    TemplateVisits(FullMode plugin) throws Exception { this(plugin, System::currentTimeMillis); }
    TemplateVisits(FullMode plugin, LongSupplier clock) throws Exception {
        this.plugin = plugin;
        this.clock = clock;
        // Templates live in templates.yml in the plugin data folder; exceptions from opening the
        // store propagate out of the constructor.
        this.store = new TemplateStore(plugin.owner().getDataFolder().toPath()
                .resolve("templates.yml"), plugin.core().data().files());
    }

    /**
     * args[1] picks the action and defaults to list when absent; argument counts must match
     * exactly, so a known action with the wrong count falls through to the usage message at the
     * end.
     */
    void command(CommandSender sender, String[] args) {
        if (!sender.hasPermission("vystormworlds.admin")) { send(sender, "denied"); return; }
        String action = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
        try {
            if (action.equals("list")) {
                if (store.all().isEmpty()) send(sender, "template-none");
                else for (WorldTemplate template : store.all()) show(sender, template);
                return;
            }
            // Layout is id, terrain, seconds, inventory (args[2..5]); ids and text fields are
            // lowercased, and a new template starts open.
            if (action.equals("create") && args.length == 6) {
                String id = args[2].toLowerCase(Locale.ROOT);
                if (store.get(id) != null) { send(sender, "template-exists"); return; }
                // Duplicates are rejected before the limit check, so at eight templates an
                // existing id still reports template-exists.
                if (store.all().size() >= 8) { send(sender, "template-limit"); return; }
                WorldTemplate template = new WorldTemplate(id, args[3].toLowerCase(
                        Locale.ROOT), Integer.parseInt(args[4]), args[5].toLowerCase(
                        Locale.ROOT), true);
                store.put(template);
                plugin.audit(sender, "", "/worlds " + String.join(" ", args));
                send(sender, "template-saved", "template", id);
                show(sender, template);
                return;
            }
            // Both duration and retire refuse while anyone is inside the template's registered
            // world.
            if ((action.equals("duration") && args.length == 4)
                    || (action.equals("retire") && args.length == 3)) {
                WorldTemplate template = store.get(args[2].toLowerCase(Locale.ROOT));
                if (template == null) { send(sender, "template-missing"); return; }
                if (active(template)) { send(sender, "template-in-use"); return; }
                if (action.equals("duration")) {
                    store.put(new WorldTemplate(template.id(), template.terrain(),
                            Integer.parseInt(args[3]), template.inventory(), template.enabled()));
                    unregister(template);   // Next visit registers the new duration.
                    plugin.audit(sender, "", "/worlds " + String.join(" ", args));
                    send(sender, "template-saved", "template", template.id());
                    return;
                }
                // Players must confirm through a dialog whose last lambda requires the viewer to
                // be online and still an admin; a console sender retires immediately.
                if (sender instanceof Player p) {
                    // retire() rechecks permission, the stored template and
                    // active visits when the confirmation is executed.
                    plugin.dialogs().confirm(plugin.owner(), p, template.id(),
                            plugin.lang().plain(p, "retire-template", "template",
                                    template.id()), () -> retire(sender, template),
                            () -> { }, viewer -> viewer.isOnline()
                            && viewer.hasPermission("vystormworlds.admin"));
                } else retire(sender, template);
                return;
            }
            if ((action.equals("close") || action.equals("open")) && args.length == 3) {
                WorldTemplate template = store.get(args[2].toLowerCase(Locale.ROOT));
                if (template == null) { send(sender, "template-missing"); return; }
                boolean open = action.equals("open");
                // The store receives the result of enabled(open); visit already refuses closed
                // templates, so closing only blocks new entries.
                store.put(template.enabled(open));
                // With visitors present the world stays registered, so tick keeps timing them out;
                // the world is unregistered only when nobody is inside.
                if (!open && !active(template)) unregister(template);
                plugin.audit(sender, "", "/worlds " + String.join(" ", args));
                send(sender, open ? "template-opened" : "template-closed",
                        "template", template.id());
                return;
            }
        } catch (IllegalArgumentException invalid) {
            send(sender, "template-usage"); return;
        } catch (Exception failure) {
            plugin.audit(sender, "", "FAILED /worlds " + String.join(" ", args));
            plugin.owner().getLogger().warning("World-template change failed: " + failure);
            send(sender, "template-failed");
            return;
        }
        // Reached only when no action and argument count matched.
        send(sender, "template-usage");
    }

    /**
     * A template counts as active only when this object registered its world and the core reports
     * at least one visit there, in any phase.
     */
    private boolean active(WorldTemplate template) {
        return registered.contains(template.worldId())
                && !plugin.core().worldGenerator().worlds().visits().visits(
                template.worldId()).isEmpty();
    }

    /**
     * The id leaves the registered set only after the core unregister call returns, so a throwing
     * unregister leaves it recorded.
     */
    private void unregister(WorldTemplate template) {
        if (registered.contains(template.worldId())) {
            plugin.core().worldGenerator().worlds().unregister(plugin.owner(),
                    template.worldId());
            registered.remove(template.worldId());
        }
    }

    /**
     * Runs at confirmation time, possibly much later than the command, so every precondition is
     * rechecked here.
     */
    private void retire(CommandSender sender, WorldTemplate template) {
        // The exact object proves the template did not change before confirmation.
        if (!sender.hasPermission("vystormworlds.admin")
                || store.get(template.id()) != template || active(template)) {
            send(sender, "template-in-use");
            return;
        }
        try {
            // Unregistering comes before removal, so a failing unregister leaves the template in
            // the store.
            unregister(template);
            store.remove(template.id());
            plugin.audit(sender, "", "/worlds template retire " + template.id());
            send(sender, "template-retired", "template", template.id());
        } catch (Exception failure) {
            plugin.owner().getLogger().warning("Template retirement failed: " + failure);
            send(sender, "template-failed");
        }
    }

    /**
     * A blank or null id lists the open templates instead of entering one; ids are matched
     * lowercase.
     */
    void visit(Player player, String id) {
        if (!player.hasPermission("vystormworlds.use")) { send(player, "denied"); return; }
        if (id == null || id.isBlank()) {
            for (WorldTemplate template : store.all()) if (template.enabled()) show(player, template);
            return;
        }
        WorldTemplate template = store.get(id.toLowerCase(Locale.ROOT));
        if (template == null || !template.enabled()) { send(player, "template-missing"); return; }
        try {
            // A player already in a visit, or with a saved snapshot still held, cannot start
            // another.
            if (plugin.core().worldGenerator().worlds().visits().inVisit(player.getUniqueId())
                    || plugin.core().worldGenerator().worlds().visits().hasSnapshot(
                    player.getUniqueId())) {
                send(player, "template-busy"); return;
            }
            ManagedWorld managed = plugin.core().worldGenerator().worlds()
                    .get(template.worldId()).orElse(null);
            // A world id already held by another owner is never reused or replaced.
            if (managed != null && managed.owner() != plugin.owner()) {
                send(player, "template-failed"); return;
            }
            if (managed == null) managed = plugin.core().worldGenerator().worlds().register(
                    plugin.owner(), spec(template));
            // Rechecked after registration because the returned world may still have no loaded
            // world.
            if (managed.owner() != plugin.owner() || managed.world() == null) {
                send(player, "template-failed"); return;
            }
            // Recorded before entry, so the world counts as registered even when enter fails.
            registered.add(template.worldId());
            // Entry point is the block centre at height 64, matching the spawn point in spec.
            VisitResult result = plugin.core().worldGenerator().worlds().visits().enter(player,
                    template.worldId(), new Location(managed.world(), .5, 64, .5));
            if (result.ok()) {
                send(player, "template-preparing", "template", template.id());
            }
            else send(player, "template-entry-failed");
        } catch (RuntimeException failure) {
            plugin.owner().getLogger().warning("Visit-world entry failed: " + failure);
            send(player, "template-failed");
        }
    }

    /**
     * Inventory "kit" leaves the inventory unlocked and hands a spyglass in slot 0 and a compass
     * in slot 8; any other inventory value locks the inventory with an empty kit. The layout hash
     * string varies with the terrain.
     */
    WorldSpec spec(WorldTemplate template) {
        boolean kit = template.inventory().equals("kit");
        VisitPolicy policy = VisitPolicy.builder()
                .allowCommands("worlds", "vw", "mvw")
                .gameMode(GameMode.ADVENTURE)
                .lockInventory(!kit)
                .isolateExperience(true)
                .toolKit(player -> kit ? Map.of(0, new ItemStack(Material.SPYGLASS),
                8, new ItemStack(Material.COMPASS)) : Map.of())
                .cooldownSeconds(2)
                .build();
        return WorldSpec.builder(template.worldId(), template.worldName(),
                new TemplateGenerator(template.terrain()))
                .layoutHash("worlds-template-v1-" + template.terrain())
                .autoSave(true).spawn(new SpawnPoint(.5, 64, .5, 0, 0))
                .borderSize(128).viewDistance(4).simulationDistance(3)
                .difficulty(Difficulty.PEACEFUL).time(6000).lockWeather(true)
                .protectAll().adminPermission("vystormworlds.admin").policy(policy)
                .hooks(new VisitHooks() {
                    @Override public void arrived(Player player, Visit visit) {
                        send(player, "template-arrived", "template", template.id(),
                                "seconds", template.seconds());
                    }
                    // Clearing both flags on every exit gives the player a fresh warning and
                    // timeout message on their next visit.
                    @Override public void leaving(Player player, Visit visit, ExitReason reason) {
                        expiredNotice.remove(player.getUniqueId());
                        warned.remove(player.getUniqueId());
                    }
                })
                .build();
    }

    /**
     * Only visits to worlds this object registered can be left here; a false result from exit
     * reports the exit as pending.
     */
    void leave(Player player) {
        Visit visit = plugin.core().worldGenerator().worlds().visits().visit(player.getUniqueId()).orElse(null);
        if (visit == null || !registered.contains(visit.worldId())) { send(player, "template-not-visiting"); return; }
        if (!plugin.core().worldGenerator().worlds().visits().exit(player, ExitReason.COMMAND))
            send(player, "template-exit-pending");
    }

    List<WorldTemplate> all() { return List.copyOf(store.all()); }

    /**
     * Builds a new list of the enabled templates in store order.
     */
    List<WorldTemplate> open() {
        List<WorldTemplate> open = new ArrayList<>();
        for (WorldTemplate template : store.all()) if (template.enabled()) open.add(template);
        return open;
    }

    /**
     * Any RuntimeException from the visit lookup counts as not visiting.
     */
    boolean visiting(Player player) {
        try {
            Visit visit = plugin.core().worldGenerator().worlds().visits()
                    .visit(player.getUniqueId()).orElse(null);
            return visit != null && registered.contains(visit.worldId());
        } catch (RuntimeException none) {
            return false;
        }
    }

    void tick() {
        long now = clock.getAsLong();
        for (WorldTemplate template : store.all()) {
            if (!registered.contains(template.worldId())) continue;
            // Iterates a copy because exit calls inside the loop may change the core's visit list.
            for (Visit visit : List.copyOf(plugin.core().worldGenerator().worlds()
                    .visits().visits(template.worldId()))) {
                if (visit.phase() != Visit.Phase.ACTIVE) continue;
                // Rounds up, so 1500 ms left gives 2 s and 1 ms gives 1 s; 0 ms or -500 ms both
                // give 0 and count as expired.
                long remaining = Math.ceilDiv(template.expires(visit.startedAt()) - now, 1000L);
                Player player = plugin.owner().getServer().getPlayer(visit.player());
                // Offline players are skipped, not exited, until they are seen online.
                if (player == null || !player.isOnline()) continue;
                if (remaining > 0) {
                    // The warning window is min(60, seconds/4): a 120 s template warns at 30 s or
                    // less, a 600 s template at 60 s; warned.add makes it fire once per visit.
                    if (remaining <= Math.min(60, template.seconds() / 4)
                            && warned.add(visit.player()))
                        send(player, "visit-warning", "seconds", remaining);
                } else {
                    // The message is sent once, but exit is retried on every tick until the visit
                    // leaves the ACTIVE phase.
                    if (expiredNotice.add(visit.player())) send(player, "template-timeout");
                    plugin.core().worldGenerator().worlds().visits().exit(player,
                            ExitReason.PLUGIN);
                }
            }
        }
    }

    /**
     * Releases every world owned by the plugin, not only template worlds, then forgets all
     * registrations and per-player flags.
     */
    void close() {
        plugin.core().worldGenerator().worlds().release(plugin.owner());
        registered.clear(); expiredNotice.clear(); warned.clear();
    }

    /**
     * Terrain and inventory labels come from language keys built from their stored values.
     */
    private void show(CommandSender sender, WorldTemplate template) {
        send(sender, "template-info", "template", template.id(), "terrain",
                plugin.lang().plain(sender, "template-terrain-" + template.terrain()),
                "seconds", template.seconds(), "inventory",
                plugin.lang().plain(sender, "template-inventory-" + template.inventory()),
                "state", plugin.lang().plain(sender, template.enabled()
                ? "template-state-open" : "template-state-closed"));
    }

    private void send(CommandSender sender, String key, Object... args) {
        plugin.lang().send(sender, key, args);
    }
}
