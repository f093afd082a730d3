/*
 * Applies per-world player rules as a Bukkit listener. On join, respawn and world change, arrive
 * first switches the player's inventory group through the switcher and then applies the world's
 * gamemode and flight. Cross-world teleports are judged by checkEntry at the shared PROTECT stage.
 * Next, entered records the origin, portal consent and any pending charge, and changedWorld
 * withdraws that charge once the world has really changed, sending the player back if it fails.
 * Per-player state lives in UUID-keyed in-memory maps that are cleared on quit, and in persistent
 * data tags for the group stamp, granted flight, unlocked worlds and the saved gamemode.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStage;
import Vystorm.vystorm_core._coreMethods.eventRegulator.EventStages;

import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/// Owns everything that happens treating a player as a person: the join sequence, group
/// switching on arrival, the arrival title, the per-world gamemode and fly rules, the
/// hunger and spawn toggles, and the respawn rule.
final class PlayerRules implements Listener {

    private final FullMode plugin;
    /**
     * Names of priced worlds already warned about for lacking an economy, so the warning is logged
     * once per world until access sees the economy back and removes the name.
     */
    private final Set<String> missingEconomy = new HashSet<>();

    /**
     * Keys namespaced to the owning plugin. The stamp key is handed to the live player wrapper
     * during group switches, the fly key marks flight granted here, and the unlocked key holds a
     * comma-separated list of lowercased world names.
     */
    private final NamespacedKey stampKey;
    private final NamespacedKey flyKey;
    private final NamespacedKey unlockedKey;

    /**
     * Holds the name of the gamemode the player had before a world forced another one, so it can
     * be restored when rules stop forcing a mode.
     */
    private final NamespacedKey previousModeKey;

    PlayerRules(FullMode plugin) {

        this.plugin = plugin;
        this.previousModeKey = new NamespacedKey(plugin.owner(), "previous_game_mode");
        this.stampKey = new NamespacedKey(plugin.owner(), "group");
        this.flyKey = new NamespacedKey(plugin.owner(), "fly_granted");
        this.unlockedKey = new NamespacedKey(plugin.owner(), "unlocked");
    }

    /**
     * Any runtime failure from the core lookup counts as not managed, so the rules here still
     * apply instead of the event handler throwing.
     */
    boolean coreWorld(World world) {

        try {
            return this.plugin.core().worldGenerator().worlds().managed(world);

        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Same fallback as coreWorld: a failing visit lookup counts as not visiting.
     */
    boolean inVisit(Player player) {

        try {
            return this.plugin.core().worldGenerator().worlds().visits().inVisit(player.getUniqueId());

        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /// The group a world is merged into, or the default group for unconfigured worlds.
    String groupOf(World world) {

        WorldSettings settings = this.plugin.settings(world);

        return settings == null ? this.plugin.defaultGroup() : settings.group;
    }

    /**
     * Returns null when the player carries no group stamp yet.
     */
    String stamp(Player player) {
        return player.getPersistentDataContainer().get(this.stampKey, PersistentDataType.STRING);
    }

    /**
     * Matching is case-insensitive against each comma-separated entry; a stored value of
     * alpha,beta matches Beta but not bet.
     */
    boolean unlocked(Player player, String world) {

        String list = player.getPersistentDataContainer().get(this.unlockedKey, PersistentDataType.STRING);

        if (list == null) return false;

        for (String entry : list.split(",")) {

            if (entry.equalsIgnoreCase(world)) return true;
        }

        return false;
    }

    /**
     * The lowercased name is appended only if absent, so repeated unlocks never duplicate entries.
     * A missing or empty list starts with the name alone, with no leading comma.
     */
    void unlock(Player player, String world) {

        if (unlocked(player, world)) return;

        String list = player.getPersistentDataContainer().get(this.unlockedKey, PersistentDataType.STRING);

        player.getPersistentDataContainer().set(this.unlockedKey, PersistentDataType.STRING, list == null || list.isEmpty() ? world.toLowerCase(Locale.ROOT) : list + "," + world.toLowerCase(Locale.ROOT));
    }

    /**
     * Builds the facts Access judges. Bypass is true for holders of the bypass permission, and for
     * everyone when entry rules are off. Economy is true only for priced worlds with money
     * available, and affordability is checked only then.
     */
    Access.Viewer viewer(Player player, WorldSettings world) {

        boolean economy = world.price > 0 && Money.available();

        return new Access.Viewer(
            player.hasPermission("vystormworlds.bypass") || !Features.on(this.plugin.owner().getConfig(), "entry-rules.enabled"),
            player.hasPermission(Access.permission(world.name)) || player.hasPermission("vystormworlds.enter.*"),
            unlocked(player, world.name),
            economy,
            economy && Money.has(player, world.price)
        );
    }

    /**
     * Staying in the same world always passes. Otherwise it counts the occupants other than this
     * player, skipping bypass holders so they never fill a limit, and asks Access.check; a null
     * world is passed to check as not loaded.
     */
    Access.Result access(Player player, WorldSettings settings, World world) {

        if (world != null && world.equals(player.getWorld())) return Access.Result.OK;

        int players = 0;

        if (world != null) {

            for (Player other : world.getPlayers()) {

                if (!other.equals(player) && !other.hasPermission("vystormworlds.bypass")) {

                    players++;
                }
            }
        }

        Access.Viewer viewer = viewer(player, settings);
        Access.Result result = Access.check(settings, world != null, viewer, players);
        // When a priced world has no usable economy, entry-rules.allow-without-economy (default
        // true) decides. If it is false, an otherwise OK entry becomes NO_ECONOMY unless the
        // player bypasses or already unlocked a world priced once. Every other result from check
        // is returned unchanged.
        if (settings.price > 0 && !viewer.economy()) {

            if (this.missingEconomy.add(settings.name)) {
                this.plugin.owner().getLogger().warning("Economy unavailable for priced world " + settings.name);
            }

            boolean degraded = this.plugin.owner().getConfig().getBoolean("entry-rules.allow-without-economy", true);
            if (result == Access.Result.OK
                && !viewer.bypass()
                && (!"once".equals(settings.priceMode) || !viewer.unlocked())
                && !degraded) {

                return Access.Result.NO_ECONOMY;
            }

        } else {
            // The economy works or the world is free, so the warning may fire again after a later
            // outage.
            this.missingEconomy.remove(settings.name);
        }

        return result;
    }

    /**
     * Sends the message for a refusal; OK and any result not listed send nothing.
     */
    void explain(Player player, WorldSettings settings, Access.Result result) {

        switch (result) {

            case NOT_LOADED -> this.plugin.lang().send(player, "not-loaded", "world", settings.name);
            case NO_PERMISSION -> this.plugin.lang().send(player, "no-entry", "world", settings.name);
            case FULL -> this.plugin.lang().send(player, "world-full", "world", settings.name, "limit", settings.playerLimit);
            case NO_ECONOMY -> this.plugin.lang().send(player, "economy-offline", "price", Money.format(settings.price));
            case NO_MONEY -> this.plugin.lang().send(player, "too-poor", "world", settings.name, "price", Money.format(settings.price));
            default -> {}
        }
    }

    /**
     * Hooks checkEntry into the shared stage pipeline at PROTECT, while entered stays a plain
     * MONITOR handler of this listener.
     */
    void handleSharedEvents(EventStages stages) {

        stages.handle(this.plugin.owner(), PlayerTeleportEvent.class, EventStage.PROTECT, this::checkEntry);
    }

    /**
     * Only cross-world teleports into configured, non-core worlds are judged. A teleport into the
     * world returnToOrigin is currently sending the player to is exempt, so a failed charge or
     * group switch can undo itself. PAY passes here because the price is collected later, in
     * changedWorld.
     */
    public void checkEntry(PlayerTeleportEvent event) {

        Location to = event.getTo();

        if (to == null || to.getWorld() == null || to.getWorld().equals(event.getFrom().getWorld())) return;

        WorldSettings settings = this.plugin.settings(to.getWorld());

        if (settings == null) return;
        if (coreWorld(to.getWorld())) return;
        if (to.getWorld().equals(this.returning.get(event.getPlayer().getUniqueId()))) return;

        Access.Result result = access(event.getPlayer(), settings, to.getWorld());

        if (result != Access.Result.OK && result != Access.Result.PAY) {

            event.setCancelled(true);
            explain(event.getPlayer(), settings, result);
        }
    }

    /**
     * Context of a teleport started by quotedTeleport: the world and price the caller showed, and
     * what to run to quote again.
     */
    private record Quote(Player player, World world, double price, Runnable retry) {}

    /// A pending consent is personal, exact, and short: another portal, another target or another
    /// price required another answer.
    private record PortalConsent(World from, World to, double price, long expires, boolean approved) {

        /**
         * Needs an exact match on both worlds and the price, before expiry. Consent given at 50 no
         * longer matches once the price is 60, and any consent lapses 60 seconds after it was
         * stored.
         */
        boolean matches(World origin, World destination, double fee) {

            return this.from.equals(origin) && this.to.equals(destination) && this.price == fee && System.currentTimeMillis() < this.expires;
        }
    }

    /**
     * At most one consent per player; a new, non-matching portal attempt overwrites the old one.
     */
    private final Map<UUID, PortalConsent> portalConsent = new HashMap<>();

    /**
     * Non-null only while quotedTeleport's teleport call runs, which fires the teleport event
     * synchronously so entered can read it.
     */
    private Quote activeQuote;

    /// Portal travel into a priced world needs a confirmed consent; the first attempt is refused
    /// and a confirmation dialog is opened one tick later.
    private boolean portalApproved(PlayerTeleportEvent event, WorldSettings destination) {

        // Only portal causes need consent; commands, plugins and other causes are approved here.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.NETHER_PORTAL
            && event.getCause() != PlayerTeleportEvent.TeleportCause.END_PORTAL) {

            return true;
        }

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        World from = event.getFrom().getWorld();
        World to = event.getTo().getWorld();

        // A matching record answers directly. An approved one lets the portal through, and a
        // pending one keeps refusing without opening a second dialog.
        PortalConsent existing = this.portalConsent.get(id);

        if (existing != null && existing.matches(from, to, destination.price)) {
            return existing.approved();
        }

        // Otherwise a fresh unapproved record replaces any old one and lasts 60 seconds.
        PortalConsent pending = new PortalConsent(from, to, destination.price, System.currentTimeMillis() + 60_000L, false);
        this.portalConsent.put(id, pending);

        // Deferred one tick so the dialog opens after this teleport has been refused. It is
        // skipped if the player left, changed world, or a newer record replaced this one, which
        // the identity comparison detects.
        this.plugin.tasks().later(1L, () -> {

            if (!player.isOnline() || !from.equals(player.getWorld()) || this.portalConsent.get(id) != pending) return;

            // Declining removes only this pending record, and the online check is passed as the
            // dialog's condition.
            this.plugin.dialogs().confirm(
                this.plugin.owner(),
                player,
                this.plugin.lang().plain(player, "pay-title"),
                this.plugin.lang().plain(player, "pay-question", "world", Menus.plain(destination), "price", Money.format(pending.price())),
                () -> {

                    // The three-argument replace succeeds only while this exact pending record is
                    // still stored, so a stale dialog cannot approve a newer attempt. Approval
                    // renews the 60-second window, and the player must use the portal again.
                    if (this.portalConsent.replace(id, pending, new PortalConsent(from, to, pending.price(), System.currentTimeMillis() + 60_000L, true))) {
                        this.plugin.lang().send(player, "portal-approved", "world", destination.name);
                    }
                },
                () -> this.portalConsent.remove(id, pending),
                OfflinePlayer::isOnline
            );
        });

        return false;
    }

    /// A price owed for a teleport, withdrawn once the player has actually changed world.
    private record Charge(PlayerTeleportEvent event, World from, World to, double amount, boolean once) {}

    /**
     * Charge owed per player between entered and changedWorld; entered drops any earlier one
     * first.
     */
    private final Map<UUID, Charge> charges = new HashMap<>();

    /// Teleports with a quoted price; a teleport into another world or at another price is refused.
    boolean quotedTeleport(Player player, Location spot, double price, Runnable retry) {

        // Saves any outer quote so nested quoted teleports get it back. The finally resets the
        // field even if teleport throws, so a later unrelated teleport never sees this quote.
        Quote previous = this.activeQuote;
        this.activeQuote = new Quote(player, spot.getWorld(), price, retry);

        try {
            return player.teleport(spot, PlayerTeleportEvent.TeleportCause.PLUGIN);

        } finally {
            this.activeQuote = previous;
        }
    }

    /**
     * Runs after other handlers and skips teleports they cancelled, but it may still cancel for
     * missing portal consent or a changed quote.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void entered(PlayerTeleportEvent event) {

        Location to = event.getTo();
        Player player = event.getPlayer();

        if (to == null || to.getWorld() == null || to.getWorld().equals(event.getFrom().getWorld())) return;

        WorldSettings settings = this.plugin.settings(to.getWorld());

        // Drops any earlier unclaimed charge, so only the latest teleport can be billed.
        this.charges.remove(player.getUniqueId());

        // Returns, unconfigured worlds and core worlds are never billed; Access.charges decides
        // whether this entry costs money.
        if (!to.getWorld().equals(this.returning.get(player.getUniqueId())) && settings != null && !coreWorld(to.getWorld())) {
            if (Access.charges(settings, viewer(player, settings))) {

                if (!portalApproved(event, settings)) {

                    event.setCancelled(true);
                    return;
                }

                Quote quote = this.activeQuote;
                // A quote from another player's call is ignored. If the destination world differs,
                // the teleport is simply refused. If only the price changed, for example quoted 50
                // but now priced 60, the caller's retry runs so the player can be quoted again.
                if (quote != null && quote.player().equals(player) && (!quote.world().equals(to.getWorld()) || quote.price() != settings.price)) {

                    event.setCancelled(true);
                    if (quote.world().equals(to.getWorld())) {

                        this.plugin.tasks().now(quote.retry());
                    }

                    return;
                }

                // The charge keeps the event itself so changedWorld can confirm nothing cancelled
                // it later, plus both worlds to match against the actual change.
                this.charges.put(player.getUniqueId(), new Charge(event, event.getFrom().getWorld(), to.getWorld(), settings.price, "once".equals(settings.priceMode)));
            }
        }

        // The previous position is remembered for return teleports, except when leaving a core
        // world or during a visit.
        if (!coreWorld(event.getFrom().getWorld()) && !inVisit(player)) {

            this.plugin.teleports().remember(player, event.getFrom());
        }

        // Cloned so later changes to the event's mutable location do not move the stored origin;
        // changedWorld and reconcile use it to send the player back.
        this.origins.put(player.getUniqueId(), event.getFrom().clone());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void changedWorld(PlayerChangedWorldEvent event) {

        Player player = event.getPlayer();

        // Consent is cleared on every world change, so each portal trip into a priced world asks
        // again. The charge is taken before arrive, and if the group switch fails the player is
        // neither billed nor shown the title.
        this.portalConsent.remove(player.getUniqueId());
        Charge charge = this.charges.remove(player.getUniqueId());

        if (!arrive(player)) return;

        // Bills only when the recorded teleport is still uncancelled and both worlds match this
        // change, so a world change from another cause does not trigger a stale charge.
        if (charge != null && !charge.event().isCancelled()
            && charge.from().equals(event.getFrom())
            && charge.to().equals(player.getWorld())) {

            WorldSettings settings = this.plugin.settings(charge.to());

            // If the withdrawal fails, the player goes back to the stored origin. The returning
            // map exempts that trip from entry checks and charges.
            if (!Money.withdraw(player, charge.amount())) {

                this.plugin.lang().send(player, "too-poor", "world", settings.name, "price", Money.format(charge.amount()));
                returnToOrigin(player, this.origins.remove(player.getUniqueId()));
                return;
            }

            // A world priced once is unlocked after payment, which the viewer then reports on
            // later entries.
            if (charge.once()) {
                unlock(player, settings.name);
            }

            this.plugin.lang().send(player, "paid", "world", Menus.title(settings), "price", Money.format(charge.amount()));
        }

        announce(player);
        this.plugin.explored(player);
        if (this.plugin.resets() != null) this.plugin.resets().onEntry(player);
        if (this.plugin.borders() != null) this.plugin.borders().onEntry(player);
    }

    /// Shows the arrival title for the world the player is standing in, at most once every
    /// 3.7 seconds per player.
    void announce(Player player) {

        // Skips when disabled in config, in core worlds, during visits, in unconfigured worlds, or
        // for players carrying the hide tag.
        if (!this.plugin.owner().getConfig().getBoolean("arrival-title", true)) return;
        if (coreWorld(player.getWorld())) return;
        if (inVisit(player)) return;

        WorldSettings settings = this.plugin.settings(player.getWorld());
        if (settings == null) return;

        PersistentDataContainer data = player.getPersistentDataContainer();

        if (data != null && data.has(new NamespacedKey(this.plugin.owner(), "hide_arrival_title"), PersistentDataType.BYTE)) return;

        long now = System.currentTimeMillis();
        Long previous = this.lastTitle.get(player.getUniqueId());

        // With a previous title at 10,000 ms, a call at 13,000 is suppressed (3,000 < 3,700), and
        // one at 13,700 shows.
        if (previous != null && now - previous < 3700) return;

        this.lastTitle.put(player.getUniqueId(), now);

        // Fades in for 0.4 s, stays 2.5 s, fades out over 0.8 s.
        this.plugin.core().compat().platform().showTitle(player, Title.title(
            this.plugin.lang().component(player, "arrival-title", "world", Menus.title(settings)),
            subtitle(settings),
            Title.Times.times(Duration.ofMillis(400), Duration.ofMillis(2500), Duration.ofMillis(800))
        ));
    }

    /**
     * Time of the last title per player, in epoch milliseconds; removed on quit.
     */
    private final Map<UUID, Long> lastTitle = new HashMap<>();

    /**
     * Location before the latest cross-world teleport, used to send the player back when a charge
     * or group switch fails.
     */
    private final Map<UUID, Location> origins = new HashMap<>();

    /**
     * The description is parsed as MiniMessage with gray as the default colour. If parsing throws,
     * the raw text is shown, and a blank description gives an empty subtitle.
     */
    static Component subtitle(WorldSettings w) {

        if (w.description == null || w.description.isBlank()) return Component.empty();

        try {
            return MiniMessage.miniMessage().deserialize("<gray>" + w.description);

        } catch (RuntimeException bad) {
            return Component.text(w.description);
        }
    }

    /**
     * A player logging into a permission-gated world without entry rights is told so and sent to
     * the fallback world. After that, arrive, exploration and the reset and border entry hooks run
     * as on a world change.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void join(PlayerJoinEvent event) {

        Player player = event.getPlayer();
        WorldSettings settings = this.plugin.settings(player.getWorld());

        if (settings != null && settings.permission
            && Features.on(this.plugin.owner().getConfig(), "entry-rules.enabled")
            && !coreWorld(player.getWorld())
            && !player.hasPermission("vystormworlds.bypass")
            && !player.hasPermission(Access.permission(settings.name))
            && !player.hasPermission("vystormworlds.enter.*")) {

            this.plugin.lang().send(player, "no-entry", "world", settings.name);
            player.teleport(WorldManager.fallback());
        }

        arrive(player);
        this.plugin.explored(player);
        if (this.plugin.resets() != null) this.plugin.resets().onEntry(player);
        if (this.plugin.borders() != null) this.plugin.borders().onEntry(player);
    }

    /// Reapplied one tick after the respawn, once the player is in the respawn world.
    @EventHandler(priority = EventPriority.MONITOR)
    public void respawned(PlayerRespawnEvent event) {

        // The event object is captured for the task, and the online check covers a quit during
        // that tick.
        this.plugin.owner().getServer().getScheduler().runTask(this.plugin.owner(), () -> {

            if (event.getPlayer().isOnline()) arrive(event.getPlayer());
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {

        // Clears every per-player map except returning, which returnToOrigin restores in its own
        // finally.
        this.origins.remove(event.getPlayer().getUniqueId());
        this.lastTitle.remove(event.getPlayer().getUniqueId());
        this.charges.remove(event.getPlayer().getUniqueId());
        this.portalConsent.remove(event.getPlayer().getUniqueId());
    }

    /// Shared by join, respawn and world change. Reconciles the group first, then applies the
    /// world's gamemode and flight; returns false when the group switch failed.
    boolean arrive(Player player) {

        World world = player.getWorld();

        // Core worlds and visits are left alone and count as success.
        if (coreWorld(world)) return true;
        if (inVisit(player)) return true;

        // Gamemode and flight are applied only after a successful group switch, so a failed switch
        // leaves them as they were.
        if (!reconcile(player)) return false;

        WorldSettings visited = this.plugin.settings(world);
        applyGameMode(player, visited);
        applyFlight(player, visited);

        return true;
    }

    /**
     * Reads groups.separate and keeps only entries that Part.parse recognises; unknown names are
     * dropped silently, and an empty list yields an empty set.
     */
    Set<PlayerState.Part> parts() {

        Set<PlayerState.Part> parts = EnumSet.noneOf(PlayerState.Part.class);
        for (String raw : this.plugin.owner().getConfig().getStringList("groups.separate")) {

            PlayerState.Part part = PlayerState.Part.parse(raw);
            if (part != null) parts.add(part);
        }

        return parts;
    }

    /// Switches the player into the group of their current world. False means the switch failed
    /// and the inventory was left unchanged.
    boolean reconcile(Player player) {

        // Each early return means there is nothing to switch, and it counts as success so arrive
        // carries on.
        if (!this.plugin.owner().getConfig().getBoolean("groups.enabled", true)) return true;
        if (player.isDead()) return true;
        if (!player.isOnline()) return true;

        // Switching is skipped when the registry reports an error and holds no entries.
        if (this.plugin.registry().error() != null && this.plugin.registry().all().isEmpty()) {
            return true;
        }

        if (coreWorld(player.getWorld()) || inVisit(player)) return true;

        Set<PlayerState.Part> parts = parts();
        String target = groupOf(player.getWorld());

        // The wrapper carries the stamp key so the switcher can read and write the player's group
        // stamp; the current time is passed in.
        GroupSwitcher.Result result = this.plugin.switcher().switchTo(
            new BukkitLivePlayer(player, this.stampKey, this.plugin.core().compat()),
            target,
            parts,
            System.currentTimeMillis()
        );

        // An unreadable group file is reported to the log and the player, but on its own it does
        // not fail the switch.
        if (result.brokenSetAside()) {

            this.plugin.owner().getLogger().severe("Group file " + target + " of " + player.getName() + " was unreadable and set aside as .broken-*; the player starts fresh in this group. Check plugins/VystormWorlds/groups/" + player.getUniqueId());
            this.plugin.lang().send(player, "group-file-broken", "group", target);
        }

        switch (result.outcome()) {

            case SWITCHED, SWITCHED_FIRST_VISIT -> {

                // A first visit also sends a message naming the group that was left, before the
                // action bar.
                if (result.outcome() == GroupSwitcher.Outcome.SWITCHED_FIRST_VISIT
                    && this.plugin.owner().getConfig().getBoolean("groups.notify", true)) {

                    this.plugin.lang().send(player, "group-first", "group", result.from());
                }

                if (this.plugin.owner().getConfig().getBoolean("groups.notify", true)) {

                    this.plugin.core().compat().platform().sendActionBar(player, this.plugin.lang().component(player, "group-switched", "group", target));
                }
            }

            // On failure the inventory stays unchanged. The player is sent back only if the origin
            // world belongs to the group they are still in, so their inventory matches the world
            // they return to. The origin is consumed even when it is not used.
            case FAILED_SAVE, FAILED_NEWER, FAILED_APPLY -> {

                this.plugin.owner().getLogger().severe("Could not switch " + player.getName() + " from group " + result.from() + " to " + target + ": " + result.detail() + ". Inventory unchanged.");
                this.plugin.lang().send(player, "group-failed");

                Location origin = this.origins.remove(player.getUniqueId());

                if (origin != null && origin.getWorld() != null && groupOf(origin.getWorld()).equals(result.from())) {

                    returnToOrigin(player, origin);
                }

                return false;
            }

            default -> {}
        }

        return true;
    }

    /**
     * Marks the origin world in returning for the duration of the teleport, so checkEntry and
     * entered let it through without checks or charges. The finally restores any earlier mark,
     * which covers nested returns; a null origin does nothing.
     */
    private void returnToOrigin(Player player, Location origin) {

        if (origin == null) return;

        World previous = this.returning.put(player.getUniqueId(), origin.getWorld());

        try {

            if (!player.teleport(origin)) {

                this.plugin.owner().getLogger().warning("Return teleport refused for " + player.getName());
            }

        } finally {

            if (previous == null) {
                this.returning.remove(player.getUniqueId());

            } else {
                this.returning.put(player.getUniqueId(), previous);
            }
        }
    }

    /**
     * World each player is currently being returned to; set only while returnToOrigin's teleport
     * call runs.
     */
    private final Map<UUID, World> returning = new HashMap<>();

    boolean worldRules() {
        return Features.on(this.plugin.owner().getConfig(), "world-rules.enabled");
    }

    /**
     * Forces the world's gamemode and remembers the first mode it overrode. Rules switched off, an
     * empty mode or the gamemode bypass permission restore that mode. Survival into a creative
     * world saves SURVIVAL, and a second forced world keeps it.
     */
    void applyGameMode(Player player, WorldSettings settings) {

        PersistentDataContainer data = player.getPersistentDataContainer();
        String previous = data.get(this.previousModeKey, PersistentDataType.STRING);

        if (!worldRules() || settings == null || settings.gameMode.isEmpty() || player.hasPermission("vystormworlds.bypass.gamemode")) {

            if (previous != null) {

                player.setGameMode(GameMode.valueOf(previous));
                // If something blocked the restore, the saved mode stays for another try on the
                // next arrival.
                if (player.getGameMode().name().equals(previous)) data.remove(this.previousModeKey);
            }

            return;
        }

        GameMode mode = GameMode.valueOf(settings.gameMode.toUpperCase(Locale.ROOT));

        if (player.getGameMode() != mode) {

            GameMode original = player.getGameMode();
            player.setGameMode(mode);

            // The original mode is saved only when the change actually took effect and nothing was
            // saved before.
            if (previous == null && player.getGameMode() == mode) {

                data.set(this.previousModeKey, PersistentDataType.STRING, original.name());
            }
        }
    }

    /**
     * Only flight granted here, tracked by the fly tag, is ever taken away, and flight allowed by
     * other means is left alone. Flight is granted only in survival or adventure when the world
     * allows flying.
     */
    void applyFlight(Player player, WorldSettings settings) {

        if (!worldRules()) return;

        boolean survivalLike = player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
        boolean granted = player.getPersistentDataContainer().has(this.flyKey, PersistentDataType.BYTE);
        boolean wanted = settings != null && settings.fly && survivalLike;

        if (wanted && !player.getAllowFlight()) {

            player.setAllowFlight(true);
            player.getPersistentDataContainer().set(this.flyKey, PersistentDataType.BYTE, (byte) 1);
            return;
        }

        if (!wanted && granted) {

            player.getPersistentDataContainer().remove(this.flyKey);

            // In creative or spectator only the tag is dropped. In survival-like modes the fall
            // distance is reset so removing flight mid-air does not add fall damage.
            if (survivalLike) {
                player.setFlying(false);
                player.setAllowFlight(false);
                player.setFallDistance(0F);
            }
        }
    }

    /**
     * Waits a tick so the new gamemode is in place before flight is re-evaluated for the current
     * world.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void gameModeChanged(PlayerGameModeChangeEvent event) {

        Player player = event.getPlayer();

        this.plugin.tasks().later(1L, () -> {

            if (!player.isOnline()) return;

            applyFlight(player, this.plugin.settings(player.getWorld()));
        });
    }

    /// Bed and anchor respawns are left alone; other respawns go to the world's respawn world,
    /// or to the family world of the world the player died in.
    @EventHandler(priority = EventPriority.HIGH)
    public void respawn(PlayerRespawnEvent event) {

        // The vanilla sentinel exits. A blank target falls back, if respawn.same-world is on
        // (default true), to the family world of the death world, or to the death world itself
        // when it has no family.
        if (event.isBedSpawn() || event.isAnchorSpawn()) return;

        Player player = event.getPlayer();
        World died = player.getWorld();

        if (coreWorld(died) || inVisit(player)) return;

        WorldSettings settings = this.plugin.settings(died);

        if (settings == null) return;

        String target = settings.respawnWorld;

        // A sentinel rather than leaving the string empty, because an empty value means
        // "inherit", and a world that wants another plugin to respawn it needs a way to say so.
        if (target.equalsIgnoreCase("vanilla")) return;

        if (target.isBlank()) {

            if (!this.plugin.owner().getConfig().getBoolean("respawn.same-world", true)) return;

            WorldSettings family = this.plugin.registry().family(settings.name);
            target = family == null ? died.getName() : family.name;
        }

        // An unloaded target leaves the default respawn untouched.
        World world = WorldManager.loaded(target);

        if (world == null) return;

        Location spawn = Teleports.spawn(world, this.plugin.settings(world));
        // Loads the spawn's chunk first; shifting by 4 turns block coordinates into chunk
        // coordinates, so x 37 gives chunk 2. If no safe spot is found within 4, the default
        // respawn stays.
        world.getChunkAt(spawn.getBlockX() >> 4, spawn.getBlockZ() >> 4);

        Location safe = Teleports.safe(spawn, 4);

        if (safe != null) event.setRespawnLocation(safe);
    }

    /**
     * Only decreases are cancelled, so eating still raises food. It applies only when world rules
     * are on and the world disables hunger.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void hunger(FoodLevelChangeEvent event) {

        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getFoodLevel() >= player.getFoodLevel()) return;

        WorldSettings settings = this.plugin.settings(player.getWorld());

        if (settings != null && !settings.hunger && worldRules()) event.setCancelled(true);
    }

    /**
     * Spawn reasons treated as natural; spawner, egg, breeding and command spawns are never
     * filtered here.
     */
    private static final Set<CreatureSpawnEvent.SpawnReason> NATURAL =
        EnumSet.of(CreatureSpawnEvent.SpawnReason.NATURAL, CreatureSpawnEvent.SpawnReason.PATROL, CreatureSpawnEvent.SpawnReason.REINFORCEMENTS, CreatureSpawnEvent.SpawnReason.JOCKEY, CreatureSpawnEvent.SpawnReason.MOUNT, CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION);

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void spawn(CreatureSpawnEvent event) {

        if (!NATURAL.contains(event.getSpawnReason())) return;
        if (!worldRules()) return;

        WorldSettings settings = this.plugin.settings(event.getLocation().getWorld());

        if (settings == null) return;

        LivingEntity entity = event.getEntity();

        // A mob counting as both enemy and animal is cancelled when either flag is off.
        if (!settings.monsters && entity instanceof Enemy) {

            event.setCancelled(true);

        } else if (!settings.animals && (entity instanceof Animals || entity instanceof WaterMob || entity instanceof Ambient)) {

            event.setCancelled(true);
        }
    }

    /// Re-applies the arrival rules to every online player.
    void recheckAll() {

        // Iterates over a snapshot, so the loop is unaffected if the online set changes while
        // arrive runs.
        for (Player player : List.copyOf(this.plugin.owner().getServer().getOnlinePlayers())) {

            arrive(player);
        }
    }
}
