/*
 * Carries out the world actions offered to players and admins: travelling between worlds, editing
 * world properties, creating, deleting, regenerating and importing worlds, listing and inspecting
 * them, and pruning their backups. Every action reaches the rest of the plugin through the shared
 * FullMode instance, which supplies the registry, world manager, rules, dialogs, teleports and
 * task scheduler. Travel runs access and price checks, may detour through a confirmation dialog
 * that re-enters it with the approved price, and then lands the player through a callback. Edits
 * go through changed, which saves the registry before reapplying and resyncing. Slow file work
 * runs on async tasks, and its results come back through tasks().now before anything is sent.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.compat.PlatformCompatInterface;
import Vystorm.vystorm_core.lang.Lang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Actions {
    /**
     * Shared plugin handle; every call below goes through it, and this class keeps no other state.
     */
    private final FullMode plugin;

    Actions(FullMode plugin) {
        this.plugin = plugin;
    }

    private Lang lang() {
        return plugin.lang();
    }

    // preferLast: prefer the player's last location in the target world
    void travel(Player player, WorldSettings w, boolean preferLast) { travel(player, w, preferLast, false, 0); }

    /**
     * Selector variant: travel starts only while the player's selector still lists a destination
     * for this world, and the same check is repeated when the landing result arrives.
     */
    void selectorTravel(Player player, WorldSettings w, boolean preferLast) {
        travel(player, w, preferLast, true, 0);
    }

    /**
     * approved is the price the player already agreed to in a confirmation dialog, and 0 on a
     * first attempt; a price equal to it skips the dialog so that a confirmed retry goes on to the
     * teleport.
     */
    private void travel(Player player, WorldSettings w, boolean preferLast, boolean selector, double approved) {
        if (selector && plugin.menus().selectorDestination(player, w.name) == null) return;
        World world = WorldManager.loaded(w.name);
        // Moving inside the world the player already stands in counts as OK without asking the
        // rules; otherwise only OK and PAY let travel continue, and any other result is explained
        // to the player.
        Access.Result access = world != null && world.equals(player.getWorld())
                ? Access.Result.OK : plugin.rules().access(player, w, world);
        if (access != Access.Result.OK && access != Access.Result.PAY) {
            plugin.rules().explain(player, w, access);
            return;
        }
        // The world price applies only to PAY access and only when the player is not already in
        // that world; for example PAY with w.price 50 gives price 50, while OK gives 0.
        double price = access == Access.Result.PAY
                && !world.equals(player.getWorld()) ? w.price : 0;
        // retry re-reads the settings by name, so a confirmed travel uses the current definition
        // and stops with world-changed if the world was removed meanwhile; it passes this pass's
        // price as the approved amount.
        Runnable retry = () -> {
            WorldSettings current = plugin.registry().get(w.name);
            if (current == null) {
                lang().send(player, "world-changed", "world", w.name);
                return;
            }
            travel(player, current, preferLast, selector, price);
        };
        // Worked example: the first call has approved 0 and price 50, so the dialog opens;
        // confirming runs retry with approved 50, and if the current price is still 50 this branch
        // is skipped. Had the price changed to 75 meanwhile, 75 != 50 and the player is asked
        // again.
        if (price > 0 && price != approved) {
            plugin.dialogs().confirm(plugin.owner(), player,
                    lang().plain(player, "pay-title"),
                    lang().plain(player, "pay-question",
                            "world", Menus.plain(w), "price", Money.format(price)),
                    retry, () -> { }, OfflinePlayer::isOnline);
            return;
        }
        // arrival picks the target location, honouring preferLast; land then looks for a landing
        // spot there and hands it, or null, to the callback.
        Location target = plugin.teleports().arrival(player, world, w, preferLast);
        plugin.teleports().land(player, target, spot -> {
            if (selector && plugin.menus().selectorDestination(player, w.name) == null) return;
            if (spot == null) {
                // no landing spot at the last location: offer the world spawn instead
                if (preferLast && target.equals(
                        plugin.teleports().last(player, world))
                        && !target.equals(Teleports.spawn(world, w))) {
                    // The offer is made only when preferLast picked the stored last location and
                    // that location is not the world spawn, since otherwise a retry would aim at
                    // the same target. Accepting re-reads the settings and travels again with
                    // preferLast false and the same approved price.
                    plugin.dialogs().confirm(plugin.owner(), player,
                            lang().plain(player, "arrival-spawn"),
                            lang().plain(player, "try-spawn", "world", w.name),
                            () -> {
                                WorldSettings current = plugin.registry().get(w.name);
                                if (current != null) {
                                    travel(player, current, false, selector, approved);
                                }
                            }, () -> { }, OfflinePlayer::isOnline);
                }
                // Every other missing spot ends the travel without a message from this method.
                return;
            }
            // quotedTeleport receives the price and the retry callback; the action bar
            // confirmation is sent only when it reports true.
            if (plugin.rules().quotedTeleport(player, spot, price, retry)) {
                plugin.core().compat().platform().sendActionBar(player,
                        lang().component(player, "teleported", "world", Menus.title(w)));
            }
        });
    }

    /**
     * Direct teleport that skips the access, price and selector checks of travel; the completion
     * result is discarded.
     */
    void go(Player player, WorldSettings w, World world, boolean preferLast) {
        go(player, w, world, preferLast, ok -> { });
    }

    /**
     * done always receives the teleport result, after the action bar message when the teleport
     * succeeded.
     */
    void go(Player player, WorldSettings w, World world, boolean preferLast, Consumer<Boolean> done) {
        Location target = plugin.teleports().arrival(player, world, w, preferLast);
        plugin.teleports().send(player, target, ok -> {
            if (ok) {
                plugin.core().compat().platform().sendActionBar(player,
                        lang().component(player, "teleported", "world", Menus.title(w)));
            }
            done.accept(ok);
        });
    }

    // changed: persist, reapply to the loaded world, resync links and rules;
    // returns whether the save succeeded
    boolean changed(WorldSettings w) {
        // The save comes first, but the world is reapplied and links and rules are resynced even
        // when it fails, so the running server follows the in-memory settings either way; callers
        // learn of the failure through the return value.
        boolean saved = plugin.saveRegistry();
        World world = WorldManager.loaded(w.name);
        // Worlds that are not loaded are skipped here.
        if (world != null) plugin.manager().apply(world, w);
        plugin.links().sync();
        plugin.rules().recheckAll();
        return saved;
    }

    boolean setProperty(CommandSender sender, WorldSettings w, String key, String value) {
        // Config feature switches can veto a key/value pair before anything is touched.
        if (Features.blocks(plugin.owner().getConfig(), w, key, value)) {
            lang().send(sender, "feature-off");
            return false;
        }
        // Properties.set returns a message key on error or null on success; a referenced world
        // counts as existing when it is registered or currently loaded.
        String error = Properties.set(w, key, value, name ->
                plugin.registry().contains(name) || WorldManager.loaded(name) != null);
        if (error != null) {
            plugin.audit(sender, w.name, "FAILED /worlds set " + w.name + " " + key + " " + value);
            // The value is also passed as the world placeholder, so error messages about a value
            // that names a world can show it; server-world is about the world itself.
            lang().send(sender, error, "key", key, "value", value, "world", error.equals("server-world") ? w.name : value);
            return false;
        }
        // A failed save is reported as save-retry and is not audited as a successful change.
        if (!changed(w)) {
            lang().send(sender, "save-retry");
            return false;
        }
        plugin.audit(sender, w.name, "/worlds set " + w.name + " " + key + " " + value);
        // The echoed value is read back through Properties.get, so the sender sees the stored form
        // rather than the raw input.
        lang().send(sender, "property-set", "world", w.name, "key", key,
                "value", Properties.get(w, key));
        return true;
    }

    // applyAll: every change is validated first; a problem changes nothing.
    // Then all changes are set, saved once, and audited one by one
    PendingChanges.Problem applyAll(CommandSender sender, WorldSettings w,
                                    Map<String, String> changes) {
        // Same existence rule as setProperty: registered or loaded.
        Predicate<String> exists = name -> plugin.registry().contains(name)
                || WorldManager.loaded(name) != null;
        // checked holds the changes accepted so far in input order, so each check sees the earlier
        // ones; the first problem returns before any setting is modified.
        Map<String, String> checked = new LinkedHashMap<>();
        for (Map.Entry<String, String> change : changes.entrySet()) {
            PendingChanges.Problem problem = PendingChanges.check(w, checked,
                    change.getKey(), change.getValue(), plugin.owner().getConfig(), exists);
            if (problem != null) return problem;
            checked.put(change.getKey(), change.getValue());
        }
        // PendingChanges.changes derives the list to apply from the accepted map; an empty list
        // still triggers a save, and only its success decides between null and save-retry.
        List<PendingChanges.Change> list = PendingChanges.changes(w, checked, exists);
        if (list.isEmpty()) return plugin.saveRegistry() ? null
                : new PendingChanges.Problem("save-retry", "", "");
        for (PendingChanges.Change change : list) {
            // The error result is not read here because every pair already passed
            // PendingChanges.check above.
            Properties.set(w, change.key(), checked.get(change.key()), exists);
        }
        // One save covers all the changes, and audit entries are written only after it succeeded,
        // one per change.
        if (!changed(w)) return new PendingChanges.Problem("save-retry", "", "");
        for (PendingChanges.Change change : list) {
            plugin.audit(sender, w.name, change.command(w.name));
        }
        return null;
    }

    // typedConfirm: runs the action only when the player types the expected world name
    void typedConfirm(Player player, String titleKey, String questionKey,
                      String expected, Runnable action) {
        // Delete and regenerate questions also carry the configured backup policy message.
        String question = lang().plain(player, questionKey, "world", expected);
        if (questionKey.equals("delete-question") || questionKey.equals("regen-question")) {
            question = question + " " + lang().plain(player, plugin.backupPolicy());
        }
        // The dialog is given a condition requiring the player to be online and to hold
        // vystormworlds.admin.
        plugin.dialogs().prompt(plugin.owner(), player,
                lang().plain(player, titleKey, "world", expected), question, "",
                typed -> {
                    // Leading and trailing whitespace is stripped and case is ignored, so expected
                    // Farm matches typed " farm "; a null answer counts as a mismatch.
                    if (typed != null && typed.strip().equalsIgnoreCase(expected)) {
                        action.run();
                    } else {
                        lang().send(player, "confirm-mismatch", "world", expected);
                    }
                }, () -> lang().send(player, "cancelled"),
                p -> p.isOnline() && p.hasPermission("vystormworlds.admin"));
    }

    // --- Creation / lifecycle ---
    void create(CommandSender sender, CreateRequest request) {
        if (!Features.on(plugin.owner().getConfig(), "management.enabled")) {
            lang().send(sender, "feature-off");
            return;
        }
        // a custom vertical range requires build-height.enabled in the config
        if (request.minY() != null
                && !Features.on(plugin.owner().getConfig(), "build-height.enabled")) {
            lang().send(sender, "feature-off");
            return;
        }
        // companions cannot be created together with a custom height
        if (request.minY() != null && (request.withNether() || request.withEnd())) {
            lang().send(sender, "height-companions");
            return;
        }
        WorldManager manager = plugin.manager();
        // Names longer than 32 characters are refused before checkNewName, and the companion names
        // with _nether and _the_end suffixes are checked too, so a taken companion name stops the
        // whole creation before any world exists; the refusal names the world that is taken.
        String taken = request.name();
        String problem = request.name().length() > 32 ? "bad-name"
                : manager.checkNewName(request.name());
        if (problem == null && request.withNether()) {
            problem = manager.checkNewName(taken = request.name() + "_nether");
        }
        if (problem == null && request.withEnd()) {
            problem = manager.checkNewName(taken = request.name() + "_the_end");
        }
        if (problem != null) {
            lang().send(sender, problem, "world", taken);
            return;
        }
        WorldSettings w = request.settings();
        lang().send(sender, "creating", "world", w.name);
        // The outcome is read in this order: a save-retry error, then no world and no error
        // meaning staged for restart, then no world with an error meaning failure, otherwise a
        // loaded world.
        WorldManager.Outcome outcome = manager.create(w);
        if ("save-retry".equals(outcome.error())) {
            lang().send(sender, "save-retry");
            return;
        }
        if (outcome.world() == null && outcome.error() == null) {
            plugin.audit(sender, w.name, "/worlds create " + w.name + " (staged for restart)");
            // The announced range runs from minY to minY + height, for example minY -64 and height
            // 384 give -64 to 320.
            lang().send(sender, "created-restart", "world", w.name,
                    "min", w.minY,
                    "max", w.minY + w.height);
            return;
        }
        if (outcome.world() == null) {
            plugin.audit(sender, w.name, "FAILED /worlds create " + w.name);
            lang().send(sender, "create-failed", "world", w.name,
                    "error", plugin.loadDetail(sender, outcome.error()));
            return;
        }
        plugin.audit(sender, w.name, "/worlds create " + w.name);
        List<String> extra = new ArrayList<>();
        // Companions are attempted only after the main world loaded; each success records its link
        // on w, so the registry save that follows stores the links as well.
        if (request.withNether() && companion(sender, w, WorldKind.NETHER)) extra.add(w.nether);
        if (request.withEnd() && companion(sender, w, WorldKind.END)) extra.add(w.end);
        // Without a successful save the link sync and the created message are skipped.
        if (!plugin.saveRegistry()) {
            lang().send(sender, "save-retry");
            return;
        }
        plugin.links().sync();
        plugin.core().compat().platform().sendMessage(sender,
                lang().component(sender, "created",
                        "world", w.name, "type", w.kind.id(),
                        "seed", String.valueOf(w.seed),
                        "extra", extra.isEmpty() ? "-" : String.join(", ", extra))
                        .append(Component.space())
                        .append(plugin.core().message().chat().command(
                                lang().plain(sender, "button-tp"),
                                lang().plain(sender, "button-tp-hover"),
                                "/worlds tp " + w.name))
                        .append(Component.space())
                        .append(plugin.core().message().chat().command(
                                lang().plain(sender, "button-edit"),
                                lang().plain(sender, "button-edit-hover"),
                                "/worlds edit " + w.name)));
        // report the spawn search progress and result to the sender
        World world = outcome.world();
        // The spawn search runs only when the manager reports a pending spawn; progress messages
        // carry the count checked so far, and a null result sends nothing.
        if (manager.spawnPending(world)) {
            lang().send(sender, "spawn-searching", "world", w.name);
            manager.findSpawn(world,
                    checked -> lang().send(sender, "spawn-search-progress",
                            "world", w.name, "count", checked),
                    spawn -> {
                        if (spawn != null) {
                            lang().send(sender, "spawn-found", "world", w.name,
                                    "x", spawn.getBlockX(), "y", spawn.getBlockY(),
                                    "z", spawn.getBlockZ());
                        }
                    });
        }
    }

    /**
     * Returns true only when a companion world was created and linked into parent; the registry
     * save is left to the caller.
     */
    boolean companion(CommandSender sender, WorldSettings parent, WorldKind kind) {
        String linked = kind == WorldKind.NETHER ? parent.nether : parent.end;
        // A companion is made only for a parent with a normal environment, default height and no
        // existing link of that kind; every other case ends in links-overworld.
        if (linked.isBlank() && parent.kind.environment == World.Environment.NORMAL
                && !parent.customHeight()) {
            // The companion shares the parent's seed, group and structure setting.
            WorldSettings dimension = CreateRequest.companion(
                    parent.name, kind, parent.seed, parent.group, parent.structures);
            // the companion's name may already be taken
            String problem = plugin.manager().checkNewName(dimension.name);
            if (problem != null) {
                lang().send(sender, problem, "world", dimension.name);
                return false;
            }
            WorldManager.Outcome result = plugin.manager().create(dimension);
            if (result.world() == null) {
                lang().send(sender, "create-failed", "world", dimension.name,
                        "error", plugin.loadDetail(sender, result.error()));
                // Players also get a clickable command of the form /worlds create <parent>
                // retry-<kind id> to repeat the companion step.
                if (sender instanceof Player) {
                    String command = "/worlds create " + parent.name + " retry-" + kind.id();
                    plugin.core().compat().platform().sendMessage(sender,
                            plugin.core().message().chat().command(command, command, command));
                }
                return false;
            }
            // Linking also clears the matching disabled flag.
            if (kind == WorldKind.NETHER) {
                parent.nether = dimension.name;
                parent.netherDisabled = false;
            } else {
                parent.end = dimension.name;
                parent.endDisabled = false;
            }
            return true;
        }
        lang().send(sender, "links-overworld");
        return false;
    }

    void delete(CommandSender sender, String name) {
        if (!Features.on(plugin.owner().getConfig(), "management.enabled")) {
            lang().send(sender, "feature-off");
            return;
        }
        lang().send(sender, "deleting", "world", name);
        // The callback gets null on success or a message key describing the problem; failures are
        // audited with a FAILED prefix.
        plugin.manager().delete(name, problem -> {
            plugin.audit(sender, name, (problem == null ? "" : "FAILED ")
                    + "/worlds delete " + name);
            if (problem == null) {
                // The success message depends on delete.backup, which defaults to true.
                lang().send(sender, plugin.owner().getConfig()
                        .getBoolean("delete.backup", true)
                        ? "deleted-backup" : "deleted", "world", name);
            } else {
                lang().send(sender, problem, "world", name);
            }
        });
    }

    void regenerate(CommandSender sender, String name, String seedOption) {
        if (!Features.on(plugin.owner().getConfig(), "management.enabled")) {
            lang().send(sender, "feature-off");
            return;
        }
        // A null seed is what a missing, blank or same option produces.
        Long seed = null;
        if (seedOption != null && !seedOption.isBlank()
                && !seedOption.equalsIgnoreCase("same")) {
            // random: a fresh random seed; any other value: a fixed replacement seed
            seed = seedOption.equalsIgnoreCase("random")
                    ? ThreadLocalRandom.current().nextLong()
                    : CreateRequest.seed(seedOption).longValue();
        }
        lang().send(sender, "regenerating", "world", name);
        // regenerated-restart is not audited as a failure, yet it is still sent as its own message
        // key instead of regenerated.
        plugin.manager().regenerate(name, seed, problem -> {
            plugin.audit(sender, name, (problem == null
                    || "regenerated-restart".equals(problem) ? "" : "FAILED ")
                    + "/worlds regen " + name);
            if (problem == null) {
                lang().send(sender, "regenerated", "world", name);
            } else {
                lang().send(sender, problem, "world", name);
            }
        });
    }

    // --- Info ---
    void list(CommandSender sender) {
        // The copy is sorted, not the collection from all(); loaded worlds come first because
        // false orders before true, then worlds sort by name.
        List<WorldSettings> all = new ArrayList<>(plugin.registry().all());
        all.sort(Comparator.comparing((WorldSettings w) -> WorldManager.loaded(w.name) == null)
                .thenComparing(w -> w.name));
        lang().send(sender, "list-header", "count", all.size(), "tps", tps(plugin.core().compat().platform()));
        for (WorldSettings w : all) {
            World world = WorldManager.loaded(w.name);
            // State precedence is loaded, busy, error, unloaded, and the state picks the message
            // key, such as list-entry-busy; unloaded worlds report 0 players, chunks and entities.
            String state = world != null ? "loaded" : plugin.manager().busy(w.name) ? "busy"
                    : plugin.manager().loadError(w.name) != null ? "error" : "unloaded";
            Component line = lang().component(sender, "list-entry-" + state,
                    "world", w.name, "type", w.kind.id(), "group", w.group,
                    "players", world == null ? 0 : world.getPlayers().size(),
                    "chunks", world == null ? 0 : world.getLoadedChunks().length,
                    "entities", world == null ? 0 : world.getEntities().size(),
                    "error", String.valueOf(plugin.loadDetail(sender, plugin.manager().loadError(w.name))));
            // Clickable buttons go only to players: tp for loaded worlds, edit and info always,
            // load for unloaded worlds, and unload for loaded worlds that are not server worlds.
            if (sender instanceof Player) {
                if (world != null) line = line.append(Component.space()).append(plugin.core().message().chat().command(
                        lang().plain(sender, "button-tp"), lang().plain(sender, "button-tp-hover"),
                        "/worlds tp " + w.name));
                line = line.append(Component.space()).append(plugin.core().message().chat().command(
                        lang().plain(sender, "button-edit"), lang().plain(sender, "button-edit-hover"),
                        "/worlds edit " + w.name));
                line = line.append(Component.space()).append(plugin.core().message().chat().command(
                        lang().plain(sender, "button-info"), lang().plain(sender, "button-info-hover"),
                        "/worlds info " + w.name));
                // load button for unloaded worlds, unload button for loaded non-server worlds
                if (world == null) {
                    line = line.append(Component.space()).append(plugin.core().message().chat().command(
                            lang().plain(sender, "button-load"), lang().plain(sender, "button-load-hover"),
                            "/worlds load " + w.name));
                } else if (!WorldManager.serverWorld(world)) {
                    line = line.append(Component.space()).append(plugin.core().message().chat().command(
                            lang().plain(sender, "button-unload"), lang().plain(sender, "button-unload-hover"),
                            "/worlds unload " + w.name));
                }
            }
            plugin.core().compat().platform().sendMessage(sender, line);
        }
        // Players get create and import buttons after the list.
        if (sender instanceof Player) {
            plugin.core().compat().platform().sendMessage(sender,
                    plugin.core().message().chat().command(lang().plain(sender, "button-create"),
                            lang().plain(sender, "button-create-hover"), "/worlds create")
                            .append(Component.space())
                            .append(plugin.core().message().chat().command(lang().plain(sender, "button-import"),
                                    lang().plain(sender, "button-import-hover"), "/worlds import")));
        }
    }

    // returns "?" when the platform cannot report its tick statistics
    static String tps(PlatformCompatInterface platform) {
        try {
            // Only the first getTPS value is shown, capped at 20; for example 20.3 with a 12.5 ms
            // average tick prints 20.0 TPS, 12.5 ms, and the ROOT locale keeps the decimal mark a
            // dot.
            double tps = platform.getTPS()[0];
            return String.format(Locale.ROOT, "%.1f TPS, %.1f ms",
                    Math.min(20, tps), platform.getAverageTickTime());
        } catch (RuntimeException | LinkageError unknown) {
            return "?";
        }
    }

    /**
     * Shows which backups of name WorldResets.deletionPreview selects for the keep count, and with
     * apply deletes them.
     */
    void retention(CommandSender sender, String name, String keepText, boolean apply) {
        if (!sender.hasPermission("vystormworlds.admin")) {
            lang().send(sender, "denied");
            return;
        }
        int keep;
        // Non-numeric input becomes -1 so that the same check as for a negative count refuses it.
        try { keep = Integer.parseInt(keepText); } catch (NumberFormatException invalid) { keep = -1; }
        if (keep < 0 || !WorldSettings.validName(name)) {
            lang().send(sender, "bad-value", "key", "backups", "value", keepText);
            return;
        }
        // Effectively final copy of keep for use inside the lambdas.
        int retained = keep;
        Path folder = plugin.owner().getDataFolder().toPath().resolve("backups");
        // The file scan runs off the main thread; its result is handed back through tasks().now
        // before any message or dialog.
        plugin.tasks().async(() -> {
            try {
                WorldResets.Retention preview = WorldResets.deletionPreview(folder, name, retained);
                plugin.tasks().now(() -> {
                    // A player who logged out meanwhile gets nothing.
                    if (sender instanceof Player p && !p.isOnline()) return;
                    // A Backups value with zero counts carries the byte total, so its size()
                    // provides the shown size.
                    lang().send(sender, "backup-preview",
                            "size", new WorldResets.Backups(0, 0, preview.bytes()).size(),
                            "world", name, "names", preview.selected().stream()
                                    .map(p -> p.getFileName().toString()).toList());
                    // Without apply, or with nothing selected, only the preview is shown.
                    if (!apply || preview.selected().isEmpty()) return;
                    Runnable prune = () -> {
                        // Permission is checked again because prune may run later, after a typed
                        // confirmation.
                        if (!sender.hasPermission("vystormworlds.admin")) return;
                        // holdBackups reserves the world's backups; when it refuses, the world is
                        // reported busy and nothing is deleted. A successful hold is always
                        // released in the finally block, on the main task.
                        if (!plugin.manager().holdBackups(name)) {
                            lang().send(sender, "busy", "world", name);
                            return;
                        }
                        plugin.tasks().async(() -> {
                            try {
                                for (Path backup : preview.selected()) {
                                    // Each selected backup is a directory tree with a sibling file
                                    // named after it plus .yml, and both are removed.
                                    WorldPaths.deleteTree(backup);
                                    Files.deleteIfExists(backup.resolveSibling(
                                            backup.getFileName() + ".yml"));
                                }
                                plugin.tasks().now(() -> lang().send(sender, "backup-pruned",
                                        "count", preview.selected().size()));
                            } catch (IOException failure) {
                                backupError(sender, name, failure);
                            } finally {
                                plugin.tasks().now(() -> plugin.manager().releaseBackups(name));
                            }
                        });
                    };
                    // Players must type the world name to confirm; other senders prune at once.
                    if (sender instanceof Player p) {
                        typedConfirm(p, "delete-title", "backup-confirm", name, prune);
                    } else {
                        prune.run();
                    }
                });
            } catch (IOException | UncheckedIOException failure) { backupError(sender, name, failure); }
        });
    }

    /**
     * Logs the failure with its stack trace and sends backup-error; it is called from async code,
     * so the message goes through tasks().now.
     */
    private void backupError(CommandSender sender, String name, Exception failure) {
        plugin.owner().getLogger().log(Level.WARNING, "Backup maintenance failed for " + name, failure);
        plugin.tasks().now(() -> lang().send(sender, "backup-error", "world", name));
    }

    void info(CommandSender sender, WorldSettings w) {
        World world = WorldManager.loaded(w.name);
        lang().send(sender, "info-header", "world", w.name, "title", Menus.title(w));
        // The height shows as minY..minY+height only for a custom height, for example -64..320,
        // and otherwise as a dash; a missing generator also shows a dash.
        lang().send(sender, "info-state",
                "state", world != null ? lang().plain(sender, "state-loaded")
                        : lang().plain(sender, "state-unloaded"),
                "type", w.kind.id(), "seed", String.valueOf(w.seed),
                "generator", w.generator.none() ? "-" : w.generator.toString(),
                "group", w.group,
                "height", w.customHeight() ? (w.minY + ".." + (w.minY + w.height)) : "-");
        if (world != null) {
            // tiles sums block entities over every loaded chunk, so its cost grows with the number
            // of loaded chunks.
            lang().send(sender, "info-load",
                    "players", world.getPlayers().size(),
                    "chunks", world.getLoadedChunks().length,
                    "entities", world.getEntities().size(),
                    "tiles", Arrays.stream(world.getLoadedChunks())
                            .mapToInt(chunk -> chunk.getTileEntities().length).sum(),
                    "tps", tps(plugin.core().compat().platform()));
        }
        String error = plugin.loadDetail(sender, plugin.manager().loadError(w.name));
        if (error != null) {
            lang().send(sender, "info-error", "error", error);
        }
        StringBuilder props = new StringBuilder();
        // Properties.KEYS fixes the order, and separators go only between entries.
        for (String key : Properties.KEYS) {
            props.append(props.isEmpty() ? "" : ", ").append(key).append('=')
                    .append(Properties.get(w, key));
        }
        lang().send(sender, "info-properties", "properties", props.toString());
        Path folder = plugin.owner().getDataFolder().toPath().resolve("backups");
        // keep-backups is read on the main thread and clamped to 0..100, with a default of 3.
        int keep = Math.clamp(plugin.owner().getConfig().getInt("reset.keep-backups", 3), 0, 100);
        plugin.tasks().async(() -> {
            // Backup statistics are gathered off the main thread; worlds without backups print no
            // line.
            WorldResets.Backups backups = WorldResets.backups(folder, w.name);
            if (backups.count() == 0) return;
            plugin.tasks().now(() -> {
                if (sender instanceof Player p && !p.isOnline()) return;
                lang().send(sender, "info-backups", "regenerated", backups.regenerated(),
                        "deleted", backups.deleted(), "keep", keep, "size", backups.size());
            });
        });
    }

    // --- Import ---
    void importList(CommandSender sender) {
        if (!Features.on(plugin.owner().getConfig(), "management.enabled")) {
            lang().send(sender, "feature-off");
            return;
        }
        List<WorldPaths.Candidate> candidates =
                plugin.manager().paths().candidates(plugin.usedNames());
        // An empty candidate list ends with import-none.
        if (candidates.isEmpty()) {
            lang().send(sender, "import-none");
            return;
        }
        lang().send(sender, "import-header", "count", candidates.size());
        for (WorldPaths.Candidate c : candidates) {
            Component line = lang().component(sender,
                    c.legacy() ? "import-entry-legacy" : "import-entry",
                    "world", c.name(), "type", c.kind().id());
            if (sender instanceof Player) {
                line = line.append(Component.space()).append(plugin.core().message().chat().command(
                        lang().plain(sender, "button-import-one"),
                        lang().plain(sender, "button-import-one-hover"),
                        "/worlds import " + c.name() + " " + c.kind().id()));
            }
            plugin.core().compat().platform().sendMessage(sender, line);
        }
    }

    void importWorld(CommandSender sender, String name, List<String> options) {
        if (!Features.on(plugin.owner().getConfig(), "management.enabled")) {
            lang().send(sender, "feature-off");
            return;
        }
        WorldPaths.Candidate candidate = null;
        for (WorldPaths.Candidate c
                : plugin.manager().paths().candidates(plugin.usedNames())) {
            // The match ignores case, and the last match wins because the loop does not stop
            // early.
            if (c.name().equalsIgnoreCase(name)) candidate = c;
        }
        if (candidate == null) {
            lang().send(sender, "import-unknown", "world", name);
            return;
        }
        // a custom height is ignored on import
        CreateRequest.Parsed parsed = CreateRequest.parse(
                candidate.name(), options, plugin.defaultGroup());
        // Parsing uses the candidate's own spelling of the name and the default group; a parse
        // error names the offending token.
        if (parsed.error() != null) {
            lang().send(sender, parsed.error(), "token", parsed.token());
            return;
        }
        WorldSettings w = parsed.request().settings();
        w.minY = null;
        w.height = null;
        // an explicit type option overrides the detected kind
        boolean kindGiven = options.stream().anyMatch(o -> o.indexOf(':') < 0
                && WorldKind.parse(o) != null);
        // A kind option is one without a colon that WorldKind.parse accepts, so any option
        // containing a colon is never taken as a kind.
        if (!kindGiven) w.kind = candidate.kind();
        // without a generator option, use the one configured in bukkit.yml
        if (w.generator.none()) {
            // bukkit.yml is read relative to the working directory; entry 0 is the generator text
            // and entry 1 the biome provider.
            String[] bukkit = Generators.bukkitYml(Path.of("bukkit.yml"), candidate.name());
            // An unparsable generator leaves the current one in place, so the world stays without
            // a generator.
            try { w.generator = GeneratorSpec.parse(bukkit[0]); } catch (IllegalArgumentException ignored) { }
            // A biome provider given in the options is kept.
            if (w.biomeProvider.isBlank()) w.biomeProvider = bukkit[1];
            if (!w.generator.none()) {
                lang().send(sender, "import-bukkit-generator",
                        "generator", w.generator.toString());
            }
        }
        lang().send(sender, "importing", "world", w.name);
        // Outcome handling follows create: save-retry first, then success when a world loaded,
        // otherwise an audited failure.
        plugin.manager().importWorld(candidate, w, outcome -> {
            if ("save-retry".equals(outcome.error())) {
                lang().send(sender, "save-retry");
            } else if (outcome.world() != null) {
                plugin.audit(sender, w.name, "/worlds import " + w.name);
                lang().send(sender, "imported", "world", w.name);
            } else {
                plugin.audit(sender, w.name, "FAILED /worlds import " + w.name);
                lang().send(sender, "create-failed", "world", w.name,
                        "error", plugin.loadDetail(sender, outcome.error()));
            }
        });
    }

}
