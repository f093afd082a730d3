/*
 * Turns world-menu actions into direct setting changes or /worlds subcommands run as the player,
 * and returns a Result for the menu to show. Nearly every action uses the same order. First
 * refuse() checks that the plugin is enabled, the player is online and the entry is permitted.
 * Actions that write or create worlds then check broken() for a registry load error. Next the
 * world is looked up by name, and a missing one reports world-changed; action-specific checks come
 * last, just before the command or change. Pending settings live in a map owned by the caller,
 * which stage() updates in place and apply() clears only after success.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.panel.Result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Every world-menu action, with the menu permission, the danger-zone checks and the
 * confirmations. Deletion and regeneration must be type-confirmed, and regeneration
 * needs a seed to be chosen.
 */
final class WorldMenu {

    /**
     * Source of config, registry, manager, command handler and language; every check reads these
     * at call time, so a config change affects the next action.
     */
    private final FullMode plugin;

    WorldMenu(FullMode plugin) {
        this.plugin = plugin;
    }

    FullMode plugin() {
        return plugin;
    }

    /** Plain text of a language key for the player. */
    private String text(Player player, String key, Object... args) {
        // Resolved per player through plugin.lang(); args are placeholder name and value pairs,
        // e.g. ("world", "nether").
        return plugin.lang().plain(player, key, args);
    }

    private Result error(Player player, String key, Object... args) {
        // The key must be a language key, not display text, because it is translated here before
        // being wrapped.
        return Result.error(text(player, key, args));
    }

    /**
     * Permission for the entry, and whether it is switched on, in one call. Null means go
     * ahead; anything else is the refusal to show. A disabled plugin or an offline player
     * always gets an empty refusal.
     */
    Result refuse(Player player, String entry) {
        // Checked before any permission or config read; the empty message leaves the menu nothing
        // to display.
        if (!plugin.owner().isEnabled() || !player.isOnline()) {
            return Result.error("");
        }
        // MenuAccess gives back a language key for the refusal, or null when the entry is allowed;
        // the player's permission test is handed over as a predicate.
        String denied = MenuAccess.refusal(entry, player::hasPermission, plugin.owner().getConfig());
        return denied == null ? null : error(player, denied);
    }

    /** Whether the player may use the entry; never while the plugin is disabled. */
    boolean may(Player player, String entry) {
        // Unlike refuse(), this does not check that the player is online and produces no refusal
        // text, only a yes or no.
        return plugin.owner().isEnabled()
                && MenuAccess.allowed(entry, player::hasPermission, plugin.owner().getConfig());
    }

    WorldSettings world(String world) {
        // Null or blank names return null without asking the registry; otherwise null means the
        // registry has no such world, which callers report as world-changed.
        return world == null || world.isBlank() ? null : plugin.registry().get(world);
    }

    private Result gone(Player player, String world) {
        return error(player, "world-changed", "world", world);
    }

    /** Refuses while the registry has a load error. */
    private Result broken(Player player) {
        // Null when the registry loaded cleanly; otherwise the load error text fills the error
        // placeholder.
        return plugin.registry().error() == null ? null : error(player, "registry-broken", "error", plugin.registry().error());
    }

    /** Runs a /worlds subcommand as the player, if the command is registered. */
    private void command(Player player, String... args) {
        WorldsCommand command = plugin.commands();
        // With no command handler the call does nothing, yet callers still return ran(), so the
        // player is told the command ran.
        if (command != null) {
            command.run(player, "worlds", args);
        }
    }

    /** Reports the command that was run. */
    private Result ran(Player player, String command) {
        return Result.ok(text(player, "menu-ran", "command", command));
    }

    /** A loaded or registered world, for pending changes that name another world. */
    Predicate<String> worldExists() {
        // The registry and loaded worlds are consulted on each test, so a world loaded after the
        // predicate was made still counts.
        return name -> plugin.registry().contains(name) || WorldManager.loaded(name) != null;
    }

    /** Stores a pending change, or explains why this world does not take it. */
    Result stage(Player player, String world, Map<String, String> pending, String key, String value) {
        // Staging uses the apply permission, the same as applying.
        Result denied = refuse(player, "apply");
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        // The current pending map is passed in as well; a non-null problem carries the language
        // key to show.
        PendingChanges.Problem problem = PendingChanges.check(settings, pending, key, value,
                plugin.owner().getConfig(), worldExists());
        if (problem != null) {
            // The setting label is translated through label(); the value fills both the value and
            // the world placeholders.
            return error(player, problem.error(), "key", text(player, label(key)), "value",
                    value, "world", value);
        }
        // Replaced in place, so the caller keeps the same map.
        Map<String, String> next = PendingChanges.put(settings, pending, key, value, worldExists());
        // Clearing before putAll means any entry that put left out of next is removed from pending
        // as well, not only added or replaced.
        pending.clear();
        pending.putAll(next);
        return Result.ok();
    }

    /** Applies everything pending and clears it on success. */
    Result apply(Player player, String world, Map<String, String> pending) {
        Result denied = refuse(player, "apply");
        if (denied == null) {
            // The registry check runs only when permission passed, so a denied player sees the
            // permission refusal rather than the registry error.
            denied = broken(player);
        }
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        // Counted from PendingChanges.changes before applyAll runs, because pending is cleared
        // afterwards.
        int applied = PendingChanges.changes(settings, pending, worldExists()).size();
        PendingChanges.Problem problem = plugin.menus().actions().applyAll(player, settings, pending);
        // On failure pending is kept as it was, so the player can correct the named key and try
        // again.
        if (problem != null) {
            return error(player, problem.error(), "key", text(player, label(problem.key())),
                    "value", problem.value(), "world", problem.value());
        }
        pending.clear();
        return Result.ok(text(player, "page-applied", "count", applied, "world", settings.name));
    }

    /** The same change, staged and applied at once. */
    Result setNow(Player player, String world, String key, String value) {
        // A fresh ordered map, so only this one change is staged and applied and no other pending
        // map is touched.
        Map<String, String> one = new LinkedHashMap<>();
        Result staged = stage(player, world, one, key, value);
        if (!staged.success()) {
            return staged;
        }
        // If staging left nothing pending, nothing is applied and an ok result without a message
        // comes back.
        return one.isEmpty() ? Result.ok() : apply(player, world, one);
    }

    /** The pending changes kept on the dialog, read back as an ordered map of strings. */
    static Map<String, String> pending(Object stored) {
        Map<String, String> out = new LinkedHashMap<>();
        // Anything that is not a Map yields an empty map; keys and values go through
        // String.valueOf, so a null becomes the text "null", and the stored map's iteration order
        // is kept.
        if (stored instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return out;
    }

    /** The language key of a setting's label. */
    static String label(String key) {
        // For example keep-spawn-loaded gives w-keep-spawn, while any other key such as difficulty
        // gives w-difficulty; a null key makes the switch throw NullPointerException.
        return "w-" + switch (key) {
            case "keep-spawn-loaded" -> "keep-spawn";
            case "remember-position" -> "remember";
            default -> key;
        };
    }

    /** The pending commands to the chat, each on its own line with a copy button. */
    Result copy(Player player, List<String> commands) {
        if (commands.isEmpty()) {
            // An empty list sends nothing to chat and only reports that nothing is pending.
            return Result.ok(text(player, "page-nothing-pending"));
        }
        for (String command : commands) {
            // Each line is the command text, a space and then a button that copies the command,
            // sent as one chat message per command.
            Component line = Component.text(command + " ")
                    .append(plugin.core().message().chat()
                            .copy(text(player, "page-copy-button"), command));
            plugin.core().compat().platform().sendMessage(player, line);
        }
        // The count is the number of commands sent, one per line.
        return Result.ok(text(player, "page-copied", "count", commands.size()));
    }

    // --- lifecycle --------------------------------------------------------------------------

    Result load(Player player, String world) {
        Result denied = refuse(player, "load");
        if (denied != null) {
            return denied;
        }
        // Only registration is checked here; whether the world is already loaded is left to the
        // command.
        if (world(world) == null) {
            return gone(player, world);
        }
        command(player, "load", world);
        return ran(player, "/worlds load " + world);
    }

    Result unload(Player player, String world) {
        Result denied = refuse(player, "unload");
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        World loaded = WorldManager.loaded(world);
        // The danger check receives whether the world is loaded, whether it is a server world (by
        // its settings flag, or by the loaded World when there is one, the null test guarding that
        // call) and whether the manager is busy with it; it returns a language key or null.
        String refused = DangerZone.refused(DangerZone.Kind.UNLOAD, loaded != null,
                settings.serverWorld || loaded != null && WorldManager.serverWorld(loaded),
                plugin.manager().busy(world));
        if (refused != null) {
            return error(player, refused, "world", world);
        }
        // Already checked here, so the command runs confirmed.
        command(player, "unload", world, "confirm");
        return ran(player, "/worlds unload " + world);
    }

    /** Teleports the player into a loaded world; hidden worlds only for admins. */
    Result go(Player player, String world) {
        Result denied = refuse(player, "go");
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        World loaded = WorldManager.loaded(world);
        // The loaded check comes before the hidden check, so a hidden unloaded world reports
        // not-loaded even to non-admins.
        if (loaded == null) {
            return error(player, "not-loaded", "world", world);
        }
        if (settings.hidden && !player.hasPermission("vystormworlds.admin")) {
            // A hidden world is reported to non-admins as unknown-world, the same message as for a
            // world that does not exist.
            return error(player, "unknown-world", "world", world);
        }
        plugin.menus().actions().travel(player, settings, true);
        return Result.ok();
    }

    /** Runs a /worlds tp into the world for each non-blank target. */
    Result send(Player player, String world, List<String> destinations) {
        Result denied = refuse(player, "send");
        if (denied != null) {
            return denied;
        }
        if (world(world) == null) {
            return gone(player, world);
        }
        if (WorldManager.loaded(world) == null) {
            return error(player, "not-loaded", "world", world);
        }
        // Each non-blank target gets its own command with surrounding spaces stripped; nulls and
        // blanks are skipped, and an empty list still returns ok.
        for (String destination : destinations) {
            if (destination != null && !destination.isBlank()) {
                command(player, "tp", world, destination.strip());
            }
        }
        return Result.ok();
    }

    /** Set the spawn where standing, refusing a world you are not in. */
    Result spawnHere(Player player, String world) {
        Result denied = refuse(player, "set-spawn");
        if (denied != null) {
            return denied;
        }
        if (world(world) == null) {
            return gone(player, world);
        }
        if (!player.getWorld().equals(WorldManager.loaded(world))) {
            return error(player, "stand-in-world", "world", world);
        }
        // No world name is passed; the command takes the player's own position, which the check
        // above ties to this world.
        command(player, "setspawn");
        return ran(player, "/worlds setspawn");
    }

    /**
     * Sets the spawn to a picked spot in the loaded world and saves it. A save that fails is
     * reported.
     */
    Result spawnAt(Player player, String world, Location picked) {
        Result denied = refuse(player, "set-spawn");
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        World loaded = WorldManager.loaded(world);
        // One message covers an unloaded world, no picked spot and a spot in another world.
        if (loaded == null || picked == null || !loaded.equals(picked.getWorld())) {
            return error(player, "stand-in-world", "world", world);
        }
        settings.spawn = new WorldSettings.Spawn(picked.getX(), picked.getY(), picked.getZ(),
                picked.getYaw(), picked.getPitch());
        // changed() reports whether the new spawn was saved; false gives save-retry and skips the
        // audit entry.
        if (!plugin.menus().actions().changed(settings)) {
            return error(player, "save-retry");
        }
        // Locale.ROOT keeps the digits in the audit text plain regardless of the server locale.
        plugin.audit(player, settings.name, String.format(Locale.ROOT,
                "/worlds setspawn (picked %d %d %d)", picked.getBlockX(),
                picked.getBlockY(), picked.getBlockZ()));
        return Result.ok(text(player, "spawn-set", "world", settings.name,
                "x", picked.getBlockX(), "y", picked.getBlockY(), "z", picked.getBlockZ()));
    }

    /** A whole-block centre for a spot, as two numbers. Floored, so the spot's block is the one used. */
    static String center(double x, double z) {
        // Flooring rather than a cast to long keeps negatives in their own block, e.g. x = -0.5, z
        // = 3.7 gives "-1 3", where a plain cast would give 0 for x.
        return String.format(Locale.ROOT, "%d %d",
                (long) Math.floor(x), (long) Math.floor(z));
    }

    /** Starts a border event in the world, if both border features are on. */
    Result borderStart(Player player, String world) {
        Result denied = refuse(player, "border-start");
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        // border-events.enabled is checked first, so with both switches off the player sees
        // feature-off.
        if (!Features.on(plugin.owner().getConfig(), "border-events.enabled")) {
            return error(player, "feature-off");
        }
        if (!Features.on(plugin.owner().getConfig(), "border.enabled")) {
            return error(player, "feature-needs", "switch", "border.enabled",
                    "name", text(player, Features.labelKey("border.enabled")));
        }
        // A false start is reported as border-no-size; nothing is written to the audit log in that
        // case.
        if (!plugin.borders().start(settings)) {
            return error(player, "border-no-size", "world", world);
        }
        plugin.audit(player, world, "border event started");
        return Result.ok(text(player, "page-border-started", "world", world));
    }

    // --- dangerous --------------------------------------------------------------------------

    Result delete(Player player, String world, String typed) {
        Result denied = refuse(player, "delete");
        if (denied == null) {
            denied = broken(player);
        }
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        World loaded = WorldManager.loaded(world);
        // The same danger check as unload, with the DELETE kind; messages below use the registry's
        // settings.name rather than the text passed in.
        String refused = DangerZone.refused(DangerZone.Kind.DELETE, loaded != null,
                settings.serverWorld || loaded != null && WorldManager.serverWorld(loaded),
                plugin.manager().busy(world));
        if (refused == null) {
            // The typed name is checked only once the danger checks pass, so a refusal reason is
            // shown before a mistyped confirmation.
            refused = DangerZone.typed(typed, settings.name);
        }
        if (refused != null) {
            return error(player, refused, "world", settings.name);
        }
        plugin.menus().actions().delete(player, settings.name);
        return Result.ok(text(player, "deleting", "world", settings.name));
    }

    Result regen(Player player, String world, String seedChoice, String seedTyped, String typed) {
        Result denied = refuse(player, "regen");
        if (denied == null) {
            denied = broken(player);
        }
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        World loaded = WorldManager.loaded(world);
        // Same danger check as delete and unload, with the REGEN kind.
        String refused = DangerZone.refused(DangerZone.Kind.REGEN, loaded != null,
                settings.serverWorld || loaded != null && WorldManager.serverWorld(loaded),
                plugin.manager().busy(world));
        if (refused != null) {
            return error(player, refused, "world", settings.name);
        }
        // The seed is checked before the typed name, so a missing seed is reported even when the
        // name was typed right.
        String seed = DangerZone.seed(seedChoice, seedTyped);
        if (seed == null) {
            return error(player, "page-seed-missing");
        }
        refused = DangerZone.typed(typed, settings.name);
        if (refused != null) {
            return error(player, refused, "world", settings.name);
        }
        // Reached only when permission, registry, danger, seed and typed-name checks have all
        // passed.
        plugin.menus().actions().regenerate(player, settings.name, seed);
        return Result.ok(text(player, "regenerating", "world", settings.name));
    }

    // --- clone ------------------------------------------------------------------------------

    Result cloneWorld(Player player, String world, String target, boolean confirmed) {
        Result denied = refuse(player, "clone");
        if (denied == null) {
            denied = broken(player);
        }
        if (denied != null) {
            return denied;
        }
        WorldSettings settings = world(world);
        if (settings == null) {
            return gone(player, world);
        }
        // Null becomes empty, and e.g. " Nether2 " becomes "nether2" before validName decides.
        String destination = target == null ? "" : target.strip().toLowerCase(Locale.ROOT);
        if (destination.isEmpty() || !WorldSettings.validName(destination)) {
            return error(player, "bad-name", "world", destination);
        }
        // Only an unconfirmed clone that needs confirmation stops here; a confirmed request always
        // adds confirm to the command, even when none was needed.
        if (needsCloneConfirm(world) && !confirmed) {
            return error(player, "page-clone-needs-confirm", "world", world);
        }
        if (confirmed) {
            command(player, "clone", settings.name, destination, "confirm");
        } else {
            command(player, "clone", settings.name, destination);
        }
        // The reported text is built by DangerZone from the same values, not joined from the
        // arguments sent.
        return ran(player, DangerZone.command(DangerZone.Kind.CLONE, settings.name, null,
                destination, confirmed));
    }

    /** Whether a clone of this world needs an explicit confirmation. */
    boolean needsCloneConfirm(String world) {
        WorldSettings settings = world(world);
        if (settings != null && settings.customHeight()) {
            // A world with a custom height never asks.
            return false;
        }
        // settings may be null here for an unknown name and is passed to cloneMode as is; an
        // unloaded world counts as having zero players.
        World loaded = WorldManager.loaded(world);
        WorldManager.CloneMode mode = WorldManager.cloneMode(loaded != null,
                loaded != null && WorldManager.serverWorld(loaded), settings);
        return DangerZone.cloneNeedsConfirm(mode, loaded == null ? 0 : loaded.getPlayers().size());
    }

    // --- creation and import ----------------------------------------------------------------

    /** The check of a create form, against the group its name would fall into. */
    NewWorldForm.Check check(NewWorldForm form) {
        // The group comes from the plugin for the form's name, the build-height switch from
        // config, and the manager's checkNewName is passed in to validate the name.
        return form.check(plugin.newGroup(form.name()),
                Features.on(plugin.owner().getConfig(), "build-height.enabled"),
                plugin.manager()::checkNewName);
    }

    Result create(Player player, NewWorldForm form) {
        Result denied = refuse(player, "new-world");
        if (denied == null) {
            denied = broken(player);
        }
        if (denied != null) {
            return denied;
        }
        NewWorldForm.Check check = check(form);
        // The error is keyed by the form field that caused it, with the offending token and the
        // form's name as placeholders.
        if (!check.ok()) {
            // The error is shown on the field that caused it.
            return Result.fieldErrors(Map.of(check.field(),
                    text(player, check.error(), "token", check.token(), "world", form.name())));
        }
        List<String> args = new ArrayList<>();
        args.add("create");
        // The world name comes from the checked request rather than the raw form, followed by the
        // form's own option tokens.
        args.add(check.request().name());
        args.addAll(form.tokens());
        command(player, args.toArray(String[]::new));
        // The reported text comes from form.command(), not from the argument list just run.
        return ran(player, form.command());
    }

    /** Imports a folder, with an optional world type and group checked before the command runs. */
    Result importFolder(Player player, String folder, String profile, String group) {
        Result denied = refuse(player, "import");
        if (denied == null) {
            denied = broken(player);
        }
        if (denied != null) {
            return denied;
        }
        // The folder is passed on as given; List.of throws NullPointerException when it is null.
        List<String> args = new ArrayList<>(List.of("import", folder));
        // A blank profile or "detected" adds no type argument; anything else must parse as a
        // WorldKind.
        if (profile != null && !profile.isBlank() && !profile.equals("detected")) {
            if (WorldKind.parse(profile) == null) {
                return error(player, "bad-option", "token", profile);
            }
            args.add(profile);
        }
        if (group != null && !group.isBlank()) {
            // The group is stripped and lowercased the same way for the check and the argument,
            // e.g. " Lobby " becomes group:lobby.
            if (!WorldSettings.validGroup(group.strip().toLowerCase(Locale.ROOT))) {
                return error(player, "bad-group");
            }
            args.add("group:" + group.strip().toLowerCase(Locale.ROOT));
        }
        command(player, args.toArray(String[]::new));
        return ran(player, "/worlds " + String.join(" ", args));
    }

    // --- templates --------------------------------------------------------------------------

    /** Runs a /worlds template subcommand, if templates are available. */
    Result template(Player player, String... args) {
        Result denied = refuse(player, "templates");
        if (denied != null) {
            return denied;
        }
        // Without templates nothing is run and template-failed is reported.
        if (plugin.templates() == null) {
            return error(player, "template-failed");
        }
        // "template" is put in front of the given arguments, e.g. ("list") becomes "template
        // list".
        String[] full = new String[args.length + 1];
        full[0] = "template";
        System.arraycopy(args, 0, full, 1, args.length);
        command(player, full);
        return ran(player, "/worlds " + String.join(" ", full));
    }

    // --- server-wide ------------------------------------------------------------------------

    Result reload(Player player) {
        Result denied = refuse(player, "reload");
        if (denied != null) {
            return denied;
        }
        // No world or registry check applies; only the reload permission is needed.
        command(player, "reload");
        return ran(player, "/worlds reload");
    }

    /** Opens the game rule controls of a loaded world. */
    Result gameRules(Player player, String world) {
        Result denied = refuse(player, "game-rules");
        if (denied != null) {
            return denied;
        }
        if (world(world) == null) {
            return gone(player, world);
        }
        if (WorldManager.loaded(world) == null) {
            return error(player, "not-loaded", "world", world);
        }
        // A false result from ControlLink.open is reported as page-control-missing; otherwise an
        // ok result with no message comes back.
        return ControlLink.open(plugin, player, world)
                ? Result.ok()
                : error(player, "page-control-missing");
    }
}
