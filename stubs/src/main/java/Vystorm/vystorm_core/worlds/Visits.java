/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): visits to managed worlds. */
package Vystorm.vystorm_core.worlds;

import Vystorm.vystorm_core.CorePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;

/**
 * Players visiting managed worlds. Entering saves the player's state, teleports in and applies the
 * world's {@link VisitPolicy}; exiting teleports back and restores the state, also when the player quits.
 */
public final class Visits implements Listener {
    private final CorePlugin core;
    private final ManagedWorlds worlds;
    private final Map<UUID, Visit> visits = new ConcurrentHashMap<>();
    private final Map<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastExit = new ConcurrentHashMap<>();

    /** The player's state before the visit. */
    private record Snapshot(Location location, ItemStack[] contents, int heldSlot, GameMode gameMode, int level,
                            float exp, int totalExperience, double health, int food, float saturation,
                            float exhaustion, Collection<PotionEffect> effects) {
        static Snapshot of(Player p) {
            return new Snapshot(p.getLocation(), p.getInventory().getContents(), p.getInventory().getHeldItemSlot(),
                    p.getGameMode(), p.getLevel(), p.getExp(), p.getTotalExperience(), p.getHealth(), p.getFoodLevel(),
                    p.getSaturation(), p.getExhaustion(), List.copyOf(p.getActivePotionEffects()));
        }

        void restore(Player p) {
            p.getInventory().setContents(contents);
            p.getInventory().setHeldItemSlot(heldSlot);
            p.setGameMode(gameMode);
            p.setLevel(level);
            p.setExp(exp);
            p.setTotalExperience(totalExperience);
            p.setHealth(health);
            p.setFoodLevel(food);
            p.setSaturation(saturation);
            p.setExhaustion(exhaustion);
            for (PotionEffect effect : List.copyOf(p.getActivePotionEffects())) {
                p.removePotionEffect(effect.getType());
            }
            effects.forEach(p::addPotionEffect);
        }
    }

    Visits(CorePlugin core, ManagedWorlds worlds) {
        this.core = core;
        this.worlds = worlds;
        core.getServer().getPluginManager().registerEvents(this, core);
    }

    public boolean inVisit(UUID player) {
        return visits.containsKey(player);
    }

    /** True while the core holds the player's state from before a visit. */
    public boolean hasSnapshot(UUID player) {
        return snapshots.containsKey(player);
    }

    public Optional<Visit> visit(UUID player) {
        return Optional.ofNullable(visits.get(player));
    }

    /** Every visit to that world, in any phase. */
    public Collection<Visit> visits(String worldId) {
        List<Visit> list = new ArrayList<>();
        for (Visit visit : visits.values()) {
            if (visit.worldId().equals(worldId)) {
                list.add(visit);
            }
        }
        return list;
    }

    /** Starts a visit: saves the state, teleports to {@code at}, applies the policy; "arrived" follows next tick. */
    public VisitResult enter(Player player, String worldId, Location at) {
        ManagedWorld managed = worlds.byId(worldId);
        UUID id = player.getUniqueId();
        if (managed == null || managed.world == null) {
            return new VisitResult(false, "unknown world " + worldId);
        }
        if (visits.containsKey(id) || snapshots.containsKey(id)) {
            return new VisitResult(false, "already visiting");
        }
        VisitPolicy policy = managed.spec.policy;
        long wait = lastExit.getOrDefault(id, 0L) + policy.cooldownSeconds * 1000L - System.currentTimeMillis();
        if (wait > 0) {
            return new VisitResult(false, "cooldown " + (wait + 999) / 1000 + " s");
        }
        Snapshot snapshot = Snapshot.of(player);
        Visit visit = new Visit(worldId, id, System.currentTimeMillis());
        snapshots.put(id, snapshot);
        visits.put(id, visit);
        if (!player.teleport(at, PlayerTeleportEvent.TeleportCause.PLUGIN)) {
            visits.remove(id);
            snapshots.remove(id);
            return new VisitResult(false, "teleport refused");
        }
        if (policy.gameMode != null) {
            player.setGameMode(policy.gameMode);
        }
        if (policy.isolateExperience) {
            player.setLevel(0);
            player.setExp(0);
            player.setTotalExperience(0);
        }
        PlayerInventory inventory = player.getInventory();
        inventory.setContents(new ItemStack[inventory.getSize()]);
        if (policy.toolKit != null) {
            policy.toolKit.apply(player).forEach(inventory::setItem);
        }
        visit.phase = Visit.Phase.ACTIVE;
        core.getServer().getScheduler().runTask(core, () -> {
            if (visits.get(id) == visit && player.isOnline()) {
                managed.spec.hooks.arrived(player, visit);
            }
        });
        return new VisitResult(true, "");
    }

    /** Ends the visit: back to where the player was, state restored; false when the player could not be moved yet. */
    public boolean exit(Player player, ExitReason reason) {
        UUID id = player.getUniqueId();
        Visit visit = visits.get(id);
        Snapshot snapshot = snapshots.get(id);
        if (visit == null && snapshot == null) {
            return false;
        }
        if (visit != null) {
            visit.phase = Visit.Phase.LEAVING;
        }
        Location back = snapshot == null || snapshot.location().getWorld() == null
                || Bukkit.getWorld(snapshot.location().getWorld().getUID()) == null ? null : snapshot.location();
        boolean moved = back != null && player.teleport(back, PlayerTeleportEvent.TeleportCause.PLUGIN);
        if (!moved) {
            moved = player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation().add(0.5, 0, 0.5),
                    PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
        if (!moved) {
            if (visit != null) {
                visit.phase = Visit.Phase.ACTIVE;
            }
            return false;
        }
        ManagedWorld managed = visit == null ? null : worlds.byId(visit.worldId());
        if (managed != null) {
            try {
                managed.spec.hooks.leaving(player, visit, reason);
            } catch (RuntimeException failure) {
                core.getLogger().log(Level.SEVERE, "Visit hook 'leaving' failed", failure);
            }
        }
        if (snapshot != null) {
            snapshot.restore(player);
        }
        visits.remove(id);
        snapshots.remove(id);
        lastExit.put(id, System.currentTimeMillis());
        return true;
    }

    /** Exits every visit to the world (reason PLUGIN). */
    void endAll(String worldId) {
        for (Visit visit : visits(worldId)) {
            Player player = Bukkit.getPlayer(visit.player());
            if (player != null) {
                exit(player, ExitReason.PLUGIN);
            }
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        if (visits.containsKey(id) || snapshots.containsKey(id)) {
            exit(event.getPlayer(), ExitReason.QUIT);
        }
    }

    /** Only the policy's command roots work during a visit. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void command(PlayerCommandPreprocessEvent event) {
        Visit visit = visits.get(event.getPlayer().getUniqueId());
        ManagedWorld managed = visit == null ? null : worlds.byId(visit.worldId());
        if (managed == null || managed.spec.policy.allowCommands == null) {
            return;
        }
        String root = event.getMessage().replaceFirst("^/", "").split(" ", 2)[0].toLowerCase(Locale.ROOT);
        root = root.substring(root.indexOf(':') + 1);
        if (!managed.spec.policy.allowCommands.contains(root)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(Component.text("You cannot use /" + root + " during a visit.", NamedTextColor.RED));
        }
    }

    /** A locked inventory cannot be rearranged during a visit. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void click(InventoryClickEvent event) {
        Visit visit = visits.get(event.getWhoClicked().getUniqueId());
        ManagedWorld managed = visit == null ? null : worlds.byId(visit.worldId());
        if (managed != null && managed.spec.policy.lockInventory
                && event.getClickedInventory() == event.getWhoClicked().getInventory()) {
            event.setCancelled(true);
        }
    }
}
