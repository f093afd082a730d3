/*
 * Turns `/worlds` input into permission checks, feature-switch checks, an audit line and a call
 * into the plugin's actions, menus, world manager or templates. The command tree built by
 * commandSpec routes every node through run(), after canonical() has rewritten the raw arguments.
 * dispatch() then works in a fixed order: subcommand permission, registry health, feature
 * switches, the up-front audit line, and finally the branch for the subcommand. Tab completion
 * runs from suggest() through complete(), which reads the same permission lists, so a sender is
 * only offered what they may run. Every reply is a message key plus name/value placeholder pairs
 * handed to the plugin's language layer.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core.commands.Arg;
import Vystorm.vystorm_core.commands.CommandContext;
import Vystorm.vystorm_core.commands.CommandSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Parses `/worlds sub [args]`. */
final class WorldsCommand {
    /** Subcommands that need vystormworlds.admin. */
    private static final List<String> ADMIN = List.of("admin", "list", "info", "groups", "create", "import",
            "load", "unload", "delete", "regen", "clone", "set", "edit", "settings", "setspawn", "link", "generators", "reload", "template");
    /**
     * Subcommands checked against the use node. dispatch, nodeOf and commandSpec all read this
     * list together with ADMIN, and commandSpec gives every name outside PLAYER the admin node.
     */
    private static final List<String> PLAYER = List.of("menu", "tp", "spawn", "arrival", "favorite", "favorites",
            "help", "visit", "leave");

    /** The permission for the player subcommands; every other subcommand needs the admin node. */
    static final String USE_NODE = "vystormworlds.use";

    /**
     * Besides the ADMIN subcommands, this node also unlocks sending another player with tp, hidden
     * worlds in tp and in completion, the admin help, and the admin-only completion lists.
     */
    static final String ADMIN_NODE = "vystormworlds.admin";

    /**
     * Any name outside PLAYER maps to the admin node, including unknown names such as a world
     * typed as the first argument; e.g. nodeOf("tp") gives the use node and nodeOf("setspawn") the
     * admin node.
     */
    static String nodeOf(String sub) {
        return PLAYER.contains(sub) ? USE_NODE : ADMIN_NODE;
    }

    /** Subcommands that are audited regardless of their arguments. */
    static final List<String> AUDITED = List.of("setspawn", "reload");

    /**
     * Source of every collaborator (registry, manager, menus, language, config, audit); each is
     * fetched from it on every use instead of being kept in a field here.
     */
    private final FullMode plugin;

    /** Number of optional word slots per subcommand. */
    private static final int WORDS = 12;

    /** The world a clone failure concerns: `exists`/`folder-exists`/`bad-name` are about the target name; every other cause reports the source. */
    static String cloneSubject(String problem, String source, String target) {
        // A null problem, which the clone callback passes on success, also returns the source;
        // e.g. cloneSubject("exists", "a", "b") gives "b", while cloneSubject("locked", "a", "b")
        // gives "a".
        return "exists".equals(problem) || "folder-exists".equals(problem) || "bad-name".equals(problem) ? target : source;
    }
    WorldsCommand(FullMode plugin) { this.plugin = plugin; }

    /**
     * Fetched through the menus on every call, so this class holds no reference to the actions
     * object.
     */
    private Actions actions() { return plugin.menus().actions(); }

    private void send(CommandSender sender, String key, Object... placeholders) {
        // Placeholders are passed as alternating name and value, as every call in this class does,
        // e.g. "world", name.
        plugin.lang().send(sender, key, placeholders);
    }

    /** Resolves a registered or loaded world; tells the sender when there is none. */
    private WorldSettings world(CommandSender sender, String name) {
        // The registry is asked first; a loaded world the registry does not know still resolves
        // through plugin.settings, so it can be addressed by these subcommands too.
        WorldSettings w = plugin.registry().get(name);
        if (w == null) {
            World loaded = WorldManager.loaded(name);
            if (loaded != null) w = plugin.settings(loaded);
        }
        // The unknown-world reply is sent here, so callers only return on null and must not report
        // the name again.
        if (w == null) send(sender, "unknown-world", "world", name);
        return w;
    }

    /** Handle `/worlds sub [args]`. */
    void run(CommandSender sender, String label, String[] args) { dispatch(sender, label, args); }

    /**
     * Always returns true; the early returns only end the current branch, and run() ignores the
     * value anyway.
     */
    private boolean dispatch(CommandSender sender, String label, String[] args) {
        // With no arguments a player gets the menu and the console gets the list. The root locale
        // keeps lowercasing independent of the server's default locale, so `TP` becomes `tp`;
        // args[0] itself keeps its typed case.
        String sub = args.length == 0 ? (sender instanceof Player ? "menu" : "list")
                : args[0].toLowerCase(Locale.ROOT);
        // Permission comes first, so a denied sender never reaches the registry check, the feature
        // switches or the audit line.
        if (ADMIN.contains(sub) && !sender.hasPermission(ADMIN_NODE)) { send(sender, "denied"); return true; }
        if (PLAYER.contains(sub) && !sender.hasPermission(USE_NODE)) { send(sender, "denied"); return true; }
        /* While the registry is broken, subcommands that change it are refused; read-only ones and reload stay available. */
        if (plugin.registry().error() != null && List.of("create","import","delete","regen","clone","set","link").contains(sub)) {
            send(sender, "registry-broken", "error", plugin.registry().error()); return true; }
        /* Feature switches gate the subcommand. */
        for (String key : switchesOf(sub, args)) if (!Features.on(plugin.owner().getConfig(), key)) {
            // The first disabled switch ends the command; e.g. `favorite` needs both
            // selector.enabled and favorites.enabled to be on.
            send(sender, "feature-off"); return true; }
        /* Changing actions are logged as attempts up front; the handlers log failures and completions themselves. */
        if (audited(sub, args) && (!sub.equals("tp") || sender.hasPermission(ADMIN_NODE))) {
            String world = sub.equals("setspawn") && sender instanceof Player p ? p.getWorld().getName()
                    : AuditLog.worldOf(sub, args);
            // The whole argument line is logged as typed, e.g. `ATTEMPT /worlds clone arena
            // arena2`.
            plugin.audit(sender, world, "ATTEMPT /worlds " + String.join(" ", args));
        }
        switch (sub) {
            case "template" -> {
                // templates.enabled is not part of switchesOf, so it is checked here inside the
                // branch; a null template service is answered with template-failed.
                if (!Features.on(plugin.owner().getConfig(), "templates.enabled")) { send(sender, "feature-off"); return true; }
                if (plugin.templates() == null) send(sender, "template-failed"); else plugin.templates().command(sender, args);
            }
            // The template id is optional; without a second argument null is passed to visit().
            case "visit" -> {
                if (!(sender instanceof Player p)) send(sender, "player-only");
                else if (!Features.on(plugin.owner().getConfig(), "templates.enabled")) send(sender, "feature-off");
                else if (plugin.templates() == null) send(sender, "template-failed");
                else plugin.templates().visit(p, args.length > 1 ? args[1] : null);
            }
            // Unlike visit, leave does not check templates.enabled, so a player can still leave
            // after that switch is turned off.
            case "leave" -> { if (!(sender instanceof Player p)) send(sender, "player-only"); else if (plugin.templates() == null) send(sender, "template-failed"); else plugin.templates().leave(p); }
            // Opens the selector on its first page, index 0.
            case "menu" -> {
                if (!(sender instanceof Player p)) send(sender, "player-only");
                else plugin.menus().selector(p, 0);
            }
            // `/worlds admin alerts all|failures|off` stores the reset alert level for a player;
            // any other form opens the admin menu for players and prints the world list for the
            // console.
            case "admin" -> {
                if (sender instanceof Player p && args.length == 3 && args[1].equalsIgnoreCase("alerts")
                        && List.of("all", "failures", "off").contains(args[2].toLowerCase(Locale.ROOT))) {
                    plugin.resets().alerts(p, args[2].toLowerCase(Locale.ROOT));
                    // The reply echoes the value as typed, not in its lowercased form.
                    send(p, "reset-alerts", "value", args[2]);
                } else if (sender instanceof Player player) plugin.menus().admin(player, 0);
                else actions().list(sender);
            }
            case "help" -> help(sender, label);
            case "tp" -> tp(sender, args);
            case "favorites" -> {
                if (sender instanceof Player p) plugin.menus().selector(p, 0, true);
                else send(sender, "player-only");
            }
            case "favorite" -> {
                if (!(sender instanceof Player p)) {
                    send(sender, "player-only");
                    return true;
                }
                /* Only one world name is accepted; without one the current world is toggled. */
                if (args.length > 2) {
                    send(sender, "usage-favorite");
                    return true;
                }
                // e.g. `/worlds favorite` while standing in `lobby` passes `lobby`; `/worlds
                // favorite arena` passes `arena` from any world.
                plugin.menus().favorite(p, args.length == 2 ? args[1] : p.getWorld().getName());
            }
            case "arrival" -> {
                if (!(sender instanceof Player p)) {
                    send(sender, "player-only");
                    return true;
                }
                /* `/worlds arrival title on|off` shows or hides the arrival title for this player. */
                if (args.length == 3 && args[1].equalsIgnoreCase("title")
                        && List.of("on", "off").contains(args[2].toLowerCase(Locale.ROOT))) {
                    // The flag lives in the player's persistent data container, which Bukkit
                    // stores with the player data. `on` removes the key and `off` stores byte 1,
                    // so the absence of the key means the title is shown.
                    org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(plugin.owner(), "hide_arrival_title");
                    if (args[2].equalsIgnoreCase("on")) p.getPersistentDataContainer().remove(key);
                    else p.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
                    send(p, "title-preference", "value", args[2]);
                } else if (args.length == 2 && List.of("spawn", "last").contains(args[1].toLowerCase(Locale.ROOT))) {
                    boolean spawn = args[1].equalsIgnoreCase("spawn");
                    plugin.teleports().preferSpawn(p, spawn);
                    send(sender, spawn ? "arrival-spawn" : "arrival-last");
                } else {
                    send(sender, "usage-arrival", "label", label);
                }
            }
            case "spawn" -> {
                if (sender instanceof Player p) {
                    WorldSettings settings = plugin.settings(p.getWorld());
                    // Teleports to the spawn computed from the settings of the player's current
                    // world; the callback ignores the outcome, so no reply is sent from this
                    // branch.
                    plugin.teleports().send(p, Teleports.spawn(p.getWorld(), settings), ok -> {});
                } else send(sender, "player-only");
            }
            case "list" -> actions().list(sender);
            case "info" -> {
                /* `/worlds info <world> backups <value> [apply]` previews or applies the backup retention. */
                if ((args.length == 4 || (args.length == 5 && args[4].equalsIgnoreCase("apply")))
                        && args[2].equalsIgnoreCase("backups")) {
                    // The five-argument form is exactly the one ending in `apply`, so the length
                    // doubles as the apply flag.
                    actions().retention(sender, args[1], args[3], args.length == 5);
                } else {
                    // Without a name a player gets their current world; the console gets null and
                    // then the usage.
                    WorldSettings infoTarget = args.length > 1 ? world(sender, args[1])
                            : sender instanceof Player p ? plugin.settings(p.getWorld()) : null;
                    if (infoTarget != null) actions().info(sender, infoTarget);
                    else if (args.length <= 1) send(sender, "usage-info", "label", label);
                    /* An unknown name was already reported by world(); only the bare command gets the usage. */
                }
            }
            case "groups" -> {
                // Only `preview` as the second word selects the preview; anything else, or
                // nothing, lists the groups.
                if (args.length > 1 && args[1].equalsIgnoreCase("preview")) previewGroups(sender, args);
                else groups(sender);
            }
            case "create" -> {
                // Without a world name players get the creation dialog and the console the usage.
                if (args.length < 2) {
                    if (sender instanceof Player p) plugin.menus().createDialog(p);
                    else send(sender, "usage-create", "label", label);
                    return true;
                }
                /* `retry-nether`/`retry-end` creates the missing companion of an existing world. */
                if (args.length == 3 && List.of("retry-nether", "retry-end").contains(args[2])) {
                    WorldSettings parent = world(sender, args[1]);
                    if (parent != null && actions().companion(sender, parent,
                            args[2].equals("retry-nether") ? WorldKind.NETHER : WorldKind.END)) {
                        // Saving comes before the links sync; a failed save answers save-retry
                        // instead of loaded, and the reply names the companion stored on the
                        // parent, parent.nether or parent.end.
                        boolean saved = plugin.saveRegistry();
                        plugin.links().sync();
                        send(sender, saved ? "loaded" : "save-retry", "world", args[2].equals("retry-nether") ? parent.nether : parent.end);
                    }
                    return true;
                }
                // Every word after the name is handed to the parser as a creation token, with the
                // group a new world named args[1] would get as the default; on error the offending
                // token is reported.
                var parsed = CreateRequest.parse(args[1], Arrays.asList(args).subList(2, args.length),
                        plugin.newGroup(args[1]));
                if (parsed.error() != null) { send(sender, parsed.error(), "token", parsed.token()); }
                else actions().create(sender, parsed.request());
            }
            case "import" -> {
                /* `backup:<id>` restores the world from a backup. */
                if (args.length == 3 && args[2].startsWith("backup:")) {
                    // The outcome arrives through the callback: null means success, and any other
                    // value is itself used as the message key. The audit line is written there,
                    // once the result is known.
                    plugin.manager().restore(args[1], args[2].substring("backup:".length()), failure -> {
                        plugin.audit(sender, args[1], (failure == null ? "" : "FAILED ") + "/worlds " + String.join(" ", args));
                        send(sender, failure == null ? "restored-world" : failure, "world", args[1]);
                    });
                    // break only leaves the switch; dispatch still returns true at the end.
                    break;
                }
                // Without a name the import candidates are listed instead.
                if (args.length < 2) { actions().importList(sender); break; }
                // Words after the name are passed as import options.
                actions().importWorld(sender, args[1], Arrays.asList(args).subList(2, args.length));
            }
            case "load" -> {
                // The usage key is shared with other world subcommands, so the subcommand name is
                // passed as a placeholder.
                if (args.length < 2) { send(sender, "usage-world", "label", label, "sub", sub); return true; }
                WorldSettings w = world(sender, args[1]);
                if (w == null) return true;
                // Checks the resolved w.name, so the name used from here on comes from the
                // settings, not from the typed argument.
                if (WorldManager.loaded(w.name) != null) { send(sender, "already-loaded", "world", w.name); return true; }
                // The outcome carries either a loaded world or an error. Here links are synced
                // before the save, and the success audit line is only written when the save
                // succeeded.
                var outcome = plugin.manager().load(w);
                if (outcome.world() != null) {
                    plugin.links().sync();
                    boolean saved = plugin.saveRegistry();
                    if (saved) plugin.audit(sender, w.name, "/worlds load " + w.name);
                    send(sender, saved ? "loaded" : "save-retry", "world", w.name);
                } else {
                    plugin.audit(sender, w.name, "FAILED /worlds load " + w.name);
                    // A failed load reuses the create-failed message, with the error detail
                    // prepared by loadDetail for this sender.
                    send(sender, "create-failed", "world", w.name, "error", plugin.loadDetail(sender, outcome.error()));
                }
            }
            case "unload" -> {
                /* `confirm` acknowledges unloading a world that still has players in it. */
                if (args.length < 2 || args.length > 3 || args.length == 3 && !args[2].equalsIgnoreCase("confirm")) {
                    send(sender, "usage-unload", "label", label); return true; }
                World loaded = WorldManager.loaded(args[1]);
                // An unknown or unloaded world counts as zero players, so it skips the
                // confirmation and the manager's answer decides the reply.
                int players = loaded == null ? 0 : loaded.getPlayers().size();
                // Server worlds and worlds without players skip the confirmation; e.g. three
                // players in an ordinary world without `confirm` asks first.
                if (players > 0 && !WorldManager.serverWorld(loaded) && args.length == 2) {
                    // The confirm action re-runs the command with `confirm` appended, so it passes
                    // through dispatch again with every permission, switch and audit check.
                    if (sender instanceof Player p)
                        plugin.dialogs().confirm(plugin.owner(), p, plugin.lang().plain(p, "page-unload"),
                                plugin.lang().plain(p, "page-unload-players", "world", args[1], "players", players),
                                () -> run(p, label, new String[] { "unload", args[1], "confirm" }), () -> {}, OfflinePlayer::isOnline);
                    else send(sender, "unload-confirm", "label", label, "world", args[1], "players", players);
                    return true;
                }
                // A null problem means the unload succeeded; any other value is itself the message
                // key.
                String problem = plugin.manager().unload(args[1]);
                plugin.audit(sender, args[1], (problem == null ? "" : "FAILED ") + "/worlds unload " + args[1]);
                send(sender, problem == null ? "unloaded" : problem, "world", args[1]);
            }
            // delete and regen share one path; the flag chooses the messages and the action.
            case "delete" -> destructive(sender, args, label, true);
            case "regen" -> destructive(sender, args, label, false);
            case "clone" -> {
                /* Without a target name only the usage is printed; `confirm` as fourth argument is passed on to the clone. */
                if (args.length < 3) { send(sender, "usage-clone", "label", label); return true; }
                // cloning is sent before the clone starts, and the outcome follows later from the
                // callback.
                send(sender, "cloning", "world", args[1], "target", args[2]);
                boolean confirmed = args.length > 3 && args[3].equalsIgnoreCase("confirm");
                // The target is lowercased, e.g. `Arena2` becomes `arena2`, and that form is used
                // for the clone, the audit and the replies, while the source is passed as typed.
                String target = args[2].toLowerCase(Locale.ROOT);
                plugin.manager().cloneWorld(args[1], target, confirmed, failure -> {
                    plugin.audit(sender, args[1], (failure == null ? "" : "FAILED ") + "/worlds clone " + args[1] + " " + target);
                    send(sender, failure == null ? "cloned" : failure, "world", cloneSubject(failure, args[1], target), "target", target, "label", label);
                    // The source settings are looked up inside the callback; only players are told
                    // that the clone does not take over a reset schedule that is not `off`.
                    WorldSettings source = plugin.registry().get(args[1]);
                    if (failure == null && sender instanceof Player && source != null && !source.reset.equals("off"))
                        send(sender, "clone-reset", "schedule", source.reset, "world", target);
                });
            }
            case "set" -> {
                // Too few arguments print the usage followed by the list of accepted keys.
                if (args.length < 3) { send(sender, "usage-set", "label", label); properties(sender); return true; }
                WorldSettings w = world(sender, args[1]);
                if (w == null) return true;
                /* Keys fixed at creation cannot be set afterwards. */
                if (args[2].equalsIgnoreCase("build-height") || args[2].equalsIgnoreCase("generator")
                        || args[2].equalsIgnoreCase("seed")) {
                    send(sender, "fixed-at-creation", "key", args[2]); return true; }
                // The key is lowercased and the value is every remaining word joined by single
                // spaces, e.g. `set arena motd Hello there` gives "Hello there"; without a value
                // an empty string is passed.
                actions().setProperty(sender, w, args[2].toLowerCase(Locale.ROOT),
                        args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length)) : "");
            }
            case "link" -> {
                /* `/worlds link <world> nether|end <target>` sets the linked nether or end world. */
                if (args.length < 4 || !List.of("nether","end").contains(args[2].toLowerCase(Locale.ROOT))) {
                    send(sender, "usage-link", "label", label); return true; }
                WorldSettings w = world(sender, args[1]);
                // The slot name itself becomes the property key, so this takes the same path as
                // `/worlds set <world> nether|end <target>`.
                if (w != null) actions().setProperty(sender, w, args[2].toLowerCase(Locale.ROOT), args[3]);
            }
            case "edit", "settings" -> {
                /* A named world takes precedence over the player's current world. */
                if (!(sender instanceof Player p)) { send(sender, "player-only"); return true; }
                // A named world that is unknown has already been reported by world(), so a null
                // target just returns.
                WorldSettings target = args.length > 1 ? world(sender, args[1]) : plugin.settings(p.getWorld());
                if (target == null) return true;
                // edit opens the world menu, settings opens the settings section; both receive the
                // resolved name.
                if (sub.equals("edit")) plugin.menus().world(p, target.name);
                else WorldSection.open(plugin, p, target.name);
            }
            case "setspawn" -> {
                if (!(sender instanceof Player p)) { send(sender, "player-only"); return true; }
                // Always the world the player stands in; there is no argument for another world.
                WorldSettings w = plugin.settings(p.getWorld());
                if (w == null) { send(sender, "unknown-world", "world", p.getWorld().getName()); return true; }
                var loc = p.getLocation();
                // Stores the exact position and view direction; the reply shows only the block
                // coordinates.
                w.spawn = new WorldSettings.Spawn(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                // The new spawn is already set on the settings object before changed() runs; when
                // it returns false only save-retry is sent and no success audit line is written.
                if (actions().changed(w)) {
                    plugin.audit(sender, w.name, "/worlds setspawn");
                    send(sender, "spawn-set", "world", w.name, "x", loc.getBlockX(), "y", loc.getBlockY(), "z", loc.getBlockZ());
                } else {
                    send(sender, "save-retry");
                }
            }
            case "generators" -> generators(sender);
            case "reload" -> {
                /* `/worlds reload retry-save` first retries writing an unsaved registry. */
                if (args.length == 2 && args[1].equalsIgnoreCase("retry-save") && plugin.unsavedRegistry()
                        && !plugin.saveRegistry()) { send(sender, "save-retry"); return true; }
                // The audit line is marked FAILED when any of the three problems remains after
                // reloading.
                plugin.reload();
                plugin.audit(sender, "", (plugin.unsavedRegistry() || plugin.registry().error() != null || plugin.configProblem() != null ? "FAILED " : "") + "/worlds reload");
                /* Unsaved registry changes are reported instead of a successful reload. */
                if (plugin.unsavedRegistry()) { send(sender, "save-retry"); return true; }
                /* A broken config and a broken registry are both reported. */
                if (plugin.configProblem() != null) send(sender, "config-broken", "file", "config.yml", "problem", plugin.configProblem());
                // reloaded is sent only when neither the registry nor the config reports a
                // problem, with the number of registered worlds as the count.
                if (plugin.registry().error() != null) send(sender, "registry-broken", "error", plugin.registry().error());
                else if (plugin.configProblem() == null) send(sender, "reloaded", "count", plugin.registry().all().size());
            }
            default -> {
                /* `/worlds <name>` travels to a visible registered world; anything else gets the help. */
                WorldSettings target = plugin.registry().get(args[0]);
                if (target != null && sender instanceof Player p && sender.hasPermission(USE_NODE)
                        && !target.hidden) {
                    // Travel by world name is part of the selector feature and stops when it is
                    // off.
                    if (!Features.on(plugin.owner().getConfig(), "selector.enabled")) { send(sender, "feature-off"); break; }
                    actions().travel(p, target, true);
                    break;
                }
                // The console, hidden worlds, unknown names and senders without the use node all
                // get the help rather than an error.
                help(sender, label);
            }
        }
        return true;
    }

    /** Feature switches that gate a subcommand. */
    static List<String> switchesOf(String sub, String[] args) {
        // Some gates depend on the arguments: `tp arena` needs selector.enabled while `tp arena
        // steve` needs none, and `arrival title on` needs no switch.
        return switch (sub) {
            case "create", "import", "load", "unload", "delete", "regen", "clone" -> List.of("management.enabled");
            case "admin", "edit", "settings" -> List.of("admin-menu.enabled");
            case "menu", "spawn" -> List.of("selector.enabled");
            case "tp" -> args.length > 2 ? List.of() : List.of("selector.enabled");
            case "favorite", "favorites" -> List.of("selector.enabled", "favorites.enabled");
            case "arrival" -> args.length > 1 && args[1].equalsIgnoreCase("title") ? List.of()
                    : List.of("teleport.return-to-last-position");
            default -> List.of();
        };
    }

    /** Whether the command is an action that gets an audit line: `tp` only when sending another player, `template` only for its changing operations, the world subcommands only with a world name. */
    static boolean audited(String sub, String[] args) {
        // e.g. `tp arena` is not audited but `tp arena steve` is; `create` alone is not but
        // `create arena` is; `setspawn` and `reload` always are.
        if (sub.equals("tp")) return args.length > 2;
        if (sub.equals("template"))
            return args.length > 1 && List.of("create", "open", "close", "duration", "retire")
                    .contains(args[1].toLowerCase(Locale.ROOT));
        if (!sub.equals("create") && !sub.equals("import") && !sub.equals("set") && !sub.equals("link") && !sub.equals("clone")
                && !sub.equals("load") && !sub.equals("unload") && !sub.equals("delete") && !sub.equals("regen"))
            return AUDITED.contains(sub);
        return args.length > 1;
    }

    /** Switches that gate the listing of a subcommand. */
    static List<String> listingSwitches(String sub) {
        // An empty argument array makes the argument-dependent cases take their short form, so
        // `tp` lists selector.enabled and `arrival` lists teleport.return-to-last-position.
        List<String> keys = new ArrayList<>(switchesOf(sub, new String[0]));
        // templates.enabled is added only here, matching the check dispatch makes inside those two
        // branches.
        if (sub.equals("template") || sub.equals("visit")) keys.add("templates.enabled");
        return keys;
    }

    /** True if any switch gating the listing of this sub is off. */
    boolean offNow(String sub) {
        // Reads the live config on every call, so the answer follows the current switch values.
        for (String key : listingSwitches(sub))
            if (!Features.on(plugin.owner().getConfig(), key)) return true;
        return false;
    }

    /** The state of every switch that gates a subcommand listing. */
    static java.util.Map<String, Boolean> listing(ConfigurationSection config) {
        // The TreeMap keeps keys sorted and holds each key once, though several subs share
        // switches such as selector.enabled.
        java.util.Map<String, Boolean> state = new java.util.TreeMap<>();
        for (String sub : SUBS) for (String key : listingSwitches(sub)) state.put(key, Features.on(config, key));
        return state;
    }

    private void tp(CommandSender sender, String[] args) {
        // Unlike most usages, usage-tp gets no label placeholder.
        if (args.length < 2) { send(sender, "usage-tp"); return; }
        WorldSettings w = world(sender, args[1]);
        if (w == null) return;
        /* Sending another player needs the admin node; hidden worlds are only reachable for admins. */
        if (args.length > 2) {
            if (!sender.hasPermission(ADMIN_NODE)) { send(sender, "denied"); return; }
            // getPlayerExact needs the full player name; a partial name counts as offline.
            Player target = plugin.owner().getServer().getPlayerExact(args[2]);
            if (target == null) { send(sender, "player-offline", "player", args[2]); return; }
            // The world must already be loaded; sending a player never loads it.
            World world = WorldManager.loaded(w.name);
            if (world == null) { send(sender, "not-loaded", "world", w.name); return; }
            // The audit line and the reply come from the callback once the outcome is known, each
            // using the target's current name.
            actions().go(target, w, world, false, ok -> {
                plugin.audit(sender, w.name, (ok ? "" : "FAILED ") + "/worlds " + String.join(" ", args));
                send(sender, ok ? "sent" : "send-failed", "player", target.getName(), "world", w.name);
            });
            return;
        }
        if (sender instanceof Player p) {
            // Non-admins get the same unknown-world reply for a hidden world as for a missing one.
            if (w.hidden && !p.hasPermission(ADMIN_NODE)) { send(sender, "unknown-world", "world", args[1]); return; }
            actions().travel(p, w, true);
        } else send(sender, "player-only");
    }

    /** Deletes or regenerates a world once its name is typed again: players in a dialog, the console as last argument. `regen` takes an optional seed argument, `same` by default. */
    private void destructive(CommandSender sender, String[] args, String label, boolean delete) {
        if (args.length < 2) { send(sender, delete ? "usage-delete" : "usage-regen", "label", label); return; }
        WorldSettings w = world(sender, args[1]);
        if (w == null) return;
        /* The server's own worlds can be neither deleted nor regenerated. */
        if (w.serverWorld) { send(sender, "server-world", "world", w.name); return; }
        // delete has no seed; regen takes args[2] when present and otherwise `same`.
        String seed = delete ? null : (args.length > 2 ? args[2] : "same");
        if (sender instanceof Player p) {
            // The action only runs from the confirmation callback, after the player has typed the
            // world name.
            actions().typedConfirm(p, delete ? "delete-title" : "regen-title",
                    delete ? "delete-question" : "regen-question", w.name, () -> {
                if (delete) actions().delete(p, w.name); else actions().regenerate(p, w.name, seed);
            });
            return;
        }
        /* The console repeats the world name as last argument; for `regen` it follows the seed. */
        int needed = delete ? 3 : 4;
        String last = args[args.length - 1];
        // The repeated name is compared ignoring case against the resolved w.name.
        if (args.length >= needed && last.equalsIgnoreCase(w.name)) {
            if (delete) actions().delete(sender, w.name); else actions().regenerate(sender, w.name, seed);
            return;
        }
        send(sender, delete ? "confirm-console-delete" : "confirm-console-regen",
                "label", label, "world", w.name, "seed", seed);
    }

    /** `/worlds groups preview <part…>` shows how the separated parts would change. */
    private void previewGroups(CommandSender sender, String[] args) {
        // The current separated parts, compared against the typed set to find what would be added
        // and removed.
        java.util.Set<PlayerState.Part> before = plugin.rules().parts();
        java.util.EnumSet<PlayerState.Part> after = java.util.EnumSet.noneOf(PlayerState.Part.class);
        // Parts start at the third argument; one unparsable word aborts with no preview, and no
        // parts at all yields an empty set, so every current part shows as removed.
        for (int i = 2; i < args.length; i++) {
            PlayerState.Part part = PlayerState.Part.parse(args[i]);
            if (part == null) { send(sender, "bad-value", "key", "groups.separate", "value", args[i]); return; }
            after.add(part);
        }
        send(sender, "group-preview",
                "parts", after.stream().map(PlayerState.Part::id).toList(),
                "added", after.stream().filter(p -> !before.contains(p)).map(PlayerState.Part::id).toList(),
                "removed", before.stream().filter(p -> !after.contains(p)).map(PlayerState.Part::id).toList());
    }

    /** Each group with its worlds; the default group is always listed. */
    private void groups(CommandSender sender) {
        // TreeMap sorts the groups by name. The default group is added first, so it appears even
        // without worlds and is then shown as "-".
        java.util.Map<String, List<String>> byGroup = new java.util.TreeMap<>();
        byGroup.computeIfAbsent(plugin.defaultGroup(), key -> new ArrayList<>());
        for (WorldSettings w : plugin.registry().all())
            byGroup.computeIfAbsent(w.group, key -> new ArrayList<>()).add(w.name);
        /* The header tells whether `groups.enabled` is on. */
        send(sender, plugin.owner().getConfig().getBoolean("groups.enabled", true) ? "groups-header" : "groups-header-off", "separate",
                String.join(", ", plugin.owner().getConfig().getStringList("groups.separate")));
        for (java.util.Map.Entry<String, List<String>> entry : byGroup.entrySet())
            send(sender, "groups-entry", "group", entry.getKey(),
                    "worlds", entry.getValue().isEmpty() ? "-" : String.join(", ", entry.getValue()));
    }

    /** The selectable generators: presets and generator plugins. */
    private void generators(CommandSender sender) {
        // An empty choice list gets a single message and no header.
        List<Generators.Choice> choices = plugin.manager().generators().choices();
        if (choices.isEmpty()) { send(sender, "generators-none"); return; }
        send(sender, "generators-header", "count", choices.size());
        for (Generators.Choice choice : choices) {
            // Presets and plugin generators use different message keys, each with the value to
            // type and a display label.
            send(sender, choice.preset() ? "generators-preset" : "generators-plugin",
                    "value", choice.value(), "name", choice.label());
        }
    }

    /** Prints the names `/worlds set` accepts. */
    private void properties(CommandSender sender) {
        // Properties.KEYS is also what completion offers for the key slot of `set`.
        send(sender, "properties-list", "keys", String.join(", ", Properties.KEYS));
    }

    /** Player help, plus the admin help for holders of the admin node. */
    private void help(CommandSender sender, String label) {
        send(sender, "help-player", "label", label);
        // The admin part follows the player part, so admins see both.
        if (sender.hasPermission(ADMIN_NODE)) send(sender, "help-admin", "label", label);
    }

    /** Subcommand and argument completion, limited to what the sender may run. */
    List<String> complete(CommandSender sender, String[] args) {
        // The admin node is read once and decides every admin-only list below.
        boolean admin = sender.hasPermission(ADMIN_NODE);
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(PLAYER);
            if (admin) options.addAll(ADMIN);
            // Only the first slot mixes subcommands with world names, and only worlds that are
            // loaded and not hidden.
            for (WorldSettings world : plugin.registry().all()) if (!world.hidden && WorldManager.loaded(world.name) != null) options.add(world.name);
        } else {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("visit") && args.length == 2 && sender.hasPermission(USE_NODE) && plugin.templates() != null)
                return plugin.templates().open().stream().map(WorldTemplate::id).toList();
            if (sub.equals("template") && admin) {
                if (args.length == 2) return List.of("list", "create", "open", "close");
                String op = args[1].toLowerCase(Locale.ROOT);
                if (args.length == 3 && plugin.templates() != null && List.of("open", "close").contains(op))
                    return plugin.templates().all().stream().filter(t -> t.enabled() == op.equals("close")).map(WorldTemplate::id).toList();
                if (op.equals("create")) return switch (args.length) {
                    // Positional hints for `template create`: the fourth slot, fifth slot and
                    // sixth slot each get fixed choices; other positions get nothing.
                    case 4 -> List.of("flat", "island"); case 5 -> List.of("60", "120"); case 6 -> List.of("locked", "kit"); default -> List.of();
                };
            }
            /* Only admins get the unload confirmation. */
            if (args.length == 3 && sub.equals("unload") && admin) return List.of("confirm");
            /* `arrival` first takes its mode. */
            if (args.length == 2 && sub.equals("arrival")) return List.of("spawn", "last", "title");
            if (args.length == 3 && sub.equals("arrival") && args[1].equalsIgnoreCase("title"))
                return List.of("on", "off");
            /* `favorite` completes the worlds the selector offers the player. */
            if (args.length == 2 && sub.equals("favorite") && sender instanceof Player favoritePlayer
                    && favoritePlayer.hasPermission(USE_NODE))
                return plugin.menus().selectable(favoritePlayer).stream().map(world -> world.name).toList();
            if (args.length == 2 && List.of("tp", "info", "load", "unload", "delete", "regen", "clone", "set", "edit", "settings", "link").contains(sub)) {
                // Admins see every registered world; others see only non-hidden worlds and only
                // for tp, so a non-admin typing `info ` is offered nothing.
                for (WorldSettings world : plugin.registry().all()) if (admin || !world.hidden && sub.equals("tp")) options.add(world.name);
            } else if (args.length == 2 && sub.equals("import") && admin) {
                // usedNames() is passed so the candidates can leave out names already in use.
                for (WorldPaths.Candidate candidate : plugin.manager().paths().candidates(plugin.usedNames()))
                    options.add(candidate.name());
            } else if (args.length == 3 && sub.equals("tp") && admin) {
                for (Player player : plugin.owner().getServer().getOnlinePlayers()) options.add(player.getName());
            } else if (args.length == 3 && sub.equals("set") && admin) {
                options.addAll(Properties.KEYS);
            } else if (args.length == 4 && sub.equals("set") && admin) {
                options.addAll(Properties.suggestions(args[2].toLowerCase(Locale.ROOT)));
                /* Keys that refer to a world also complete the world names. */
                if (List.of("respawn-world", "nether", "end").contains(args[2].toLowerCase(Locale.ROOT)))
                    for (WorldSettings world : plugin.registry().all()) options.add(world.name);
            } else if (args.length == 4 && sub.equals("clone") && admin) {
                options.add("confirm");
            } else if (args.length == 3 && sub.equals("link") && admin) {
                options.addAll(List.of("nether", "end"));
            } else if (args.length == 4 && sub.equals("link") && admin) {
                options.add("none");
                for (WorldSettings world : plugin.registry().all()) options.add(world.name);
            } else if (args.length == 3 && sub.equals("regen") && admin) {
                options.addAll(List.of("same", "random"));
            } else if (args.length >= 3 && (sub.equals("create") || sub.equals("import")) && admin) {
                /* World kinds and `key:value` options. */
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                for (WorldKind kind : WorldKind.values()) options.add(kind.id());
                options.addAll(List.of("seed:", "generator:", "biomes:", "structures:false",
                        "group:" + plugin.defaultGroup()));
                if (sub.equals("create")) options.addAll(List.of("with-nether", "with-end"));
                /* Build-height options only for create and only while that feature is on. */
                if (sub.equals("create") && Features.on(plugin.owner().getConfig(), "build-height.enabled")) options.addAll(List.of("min-y:-128", "height:512"));
                // `gen:` is accepted as well as `generator:` and `biomes:`; the typed prefix is
                // kept.
                if (last.startsWith("generator:") || last.startsWith("gen:") || last.startsWith("biomes:")) {
                    /* Completes the typed key with each available generator. */
                    String prefix = last.substring(0, last.indexOf(':') + 1);
                    for (Generators.Choice choice : plugin.manager().generators().choices())
                        options.add(prefix + choice.value());
                }
            }
        }
        // distinct() keeps the first occurrence, so a world named like a kind or keyword is
        // offered once.
        return options.stream().distinct().toList();
    }

    /** Keyword arguments per subcommand and argument position, canonicalised by canonical(). */
    private static final java.util.Map<String, java.util.Map<Integer, List<String>>> KEYWORDS = java.util.Map.of(
            "arrival", java.util.Map.of(1, List.of("spawn", "last")),
            "unload", java.util.Map.of(2, List.of("confirm")),
            "clone", java.util.Map.of(3, List.of("confirm")),
            "link", java.util.Map.of(2, List.of("nether", "end"), 3, List.of("none")),
            "regen", java.util.Map.of(2, List.of("same", "random")));

    /**
     * commandSpec creates nodes only for names in this list, and listing() walks it too, so a new
     * subcommand must be added here as well as to ADMIN or PLAYER.
     */
    private static final List<String> SUBS = List.of("menu", "tp", "spawn", "arrival",
            "favorite", "favorites", "admin", "list", "info", "groups", "create", "import", "load",
            "unload", "delete", "regen", "clone", "set", "edit", "settings", "setspawn",
            "link", "generators", "reload", "template", "visit", "leave");

    /** Subcommands registered without argument slots. */
    private static final List<String> NO_ARGS = List.of("menu", "spawn", "favorites", "list",
            "setspawn", "generators", "leave");

    /** Subcommands registered as player-only. */
    private static final List<String> PLAYER_ONLY = List.of("menu", "spawn", "arrival",
            "favorite", "favorites", "edit", "settings", "setspawn", "visit", "leave");

    /** The `/worlds` tree: a root taking a world name, plus one node per subcommand; everything runs through run(). */
    static CommandSpec commandSpec(WorldsCommand c) {
        // The root node takes an optional world name and any extra words, so `/worlds`, `/worlds
        // arena` and unknown words all reach dispatch through run().
        CommandSpec.Builder root = CommandSpec.command("worlds")
                .aliases("vw", "mvw")
                .arg(Arg.word("world").optional().suggests((ctx, prefix) -> c.rootWorlds()))
                .arg(Arg.greedy("extra").optional().suggests(List.of()))
                .executes(ctx -> c.run(ctx.sender(), ctx.label(), canonical(ctx)));
        // Each sub node gets the same permission rule as nodeOf and the same executor as the root.
        for (String id : SUBS) {
            root.sub(id, s -> {
                s.permission(PLAYER.contains(id) ? USE_NODE : ADMIN_NODE);
                if (PLAYER_ONLY.contains(id)) s.playerOnly();
                /* A sub whose feature switches are off is hidden. */
                if (c != null) s.visibleWhen(() -> !c.offNow(id));
                // An empty usage string is set for every sub, since dispatch sends its own usage
                // messages.
                s.usage("");
                if (!NO_ARGS.contains(id)) {
                    /* Optional word slots completed by suggest(); the rest goes into a greedy slot. */
                    for (int i = 1; i <= WORDS; i++)
                        s.arg(Arg.word("a" + i).optional().suggests((ctx, prefix) -> c.suggest(ctx, prefix)));
                    s.arg(Arg.greedy("more").optional().suggests((ctx, prefix) -> c.suggest(ctx, prefix)));
                }
                s.executes(ctx -> c.run(ctx.sender(), ctx.label(), canonical(ctx)));
            });
        }
        return root.build();
    }

    /** The raw arguments with the matched path and the sub's keywords in their canonical spelling. */
    static String[] canonical(CommandContext ctx) {
        // Entries covered by the matched path are replaced by the path entries, so later code sees
        // the spelling from the path rather than what was typed.
        String[] args = ctx.rawArgs();
        List<String> path = ctx.path();
        for (int i = 0; i < path.size() && i < args.length; i++) args[i] = path.get(i);
        String sub = path.isEmpty() ? null : path.get(0);
        java.util.Map<Integer, List<String>> keywords = sub == null ? null : KEYWORDS.get(sub);
        if (keywords != null) for (var entry : keywords.entrySet()) {
            // The index counts from the sub at position 0, e.g. `unload` looks at the third word,
            // as in `unload arena CONFIRM`.
            int idx = entry.getKey();
            if (idx >= args.length) continue;
            // keyword() returns null when no keyword matches, and then the typed word is kept.
            String canonical = ctx.keyword(args[idx], entry.getValue().toArray(String[]::new));
            if (canonical != null) args[idx] = canonical;
        }
        return args;
    }

    /** Completions for the current slot: keywords are shown under their display name, plus the canonical spelling when only that matches what was typed. */
    List<String> suggest(CommandContext ctx, String prefix) {
        String[] args = canonical(ctx);
        // The root has an empty path, which maps to "" and therefore no keywords.
        java.util.Map<Integer, List<String>> keywords = KEYWORDS.getOrDefault(ctx.path().isEmpty() ? "" : ctx.path().get(0), java.util.Map.of());
        // The last argument is the slot being completed, so its index selects the keyword list for
        // this position.
        List<String> words = keywords.getOrDefault(args.length - 1, List.of());
        List<String> out = new ArrayList<>();
        String typed = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        for (String candidate : complete(ctx.sender(), args)) {
            // Non-keyword candidates are passed through unchanged.
            if (!words.contains(candidate)) { out.add(candidate); continue; }
            String written = ctx.valueName(candidate);
            out.add(written);
            // e.g. a keyword shown under a display name that does not start with the typed `co`
            // also gets `confirm` added, so the canonical spelling stays completable.
            if (!typed.isEmpty() && candidate.startsWith(typed) && !written.toLowerCase(Locale.ROOT).startsWith(typed))
                out.add(candidate); // the canonical spelling behind its display name
        }
        return out;
    }

    /** First-argument completion: the loaded, visible worlds. */
    List<String> rootWorlds() {
        // Same filter as the first slot in complete(): registered, not hidden and currently
        // loaded.
        List<String> names = new ArrayList<>();
        for (WorldSettings world : plugin.registry().all())
            if (!world.hidden && WorldManager.loaded(world.name) != null) names.add(world.name);
        return names;
    }
}
