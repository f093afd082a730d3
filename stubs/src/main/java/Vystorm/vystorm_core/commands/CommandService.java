/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): puts command trees into the server. */
package Vystorm.vystorm_core.commands;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.lang.LangService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Registers {@link CommandSpec} trees in the server's command map. Typed words walk the visible
 * sub-nodes (any case); the reached node's permission and player-only rule are checked for every node
 * on the path, its slots are counted, and its executor gets a {@link CommandContext}.
 */
public final class CommandService {
    private final Plugin core;

    public CommandService(Plugin core) {
        this.core = core;
    }

    /** Puts the spec's root (name and aliases) into the server's command map. */
    public void register(Plugin owner, Lang lang, CommandSpec spec) {
        core.getServer().getCommandMap().register(owner.getName().toLowerCase(Locale.ROOT), new Tree(owner, spec));
    }

    /**
     * Re-reads visibility and permissions. Nodes are evaluated on every dispatch and completion, so
     * the next one already sees the change; there is no client command tree to resend here.
     */
    public void refresh() {
    }

    /** One registered command tree. */
    private static final class Tree extends Command {
        private final Plugin owner;
        private final CommandSpec root;

        Tree(Plugin owner, CommandSpec root) {
            super(root.name, "", "/" + root.name, root.aliases);
            this.owner = owner;
            this.root = root;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            List<CommandSpec> path = new ArrayList<>();
            CommandSpec node = walk(args, args.length, path);
            for (CommandSpec step : path.isEmpty() ? List.of(root) : prepend(root, path)) {
                if (step.permission != null && !sender.hasPermission(step.permission)) {
                    refuse(sender, "You may not use this command.");
                    return true;
                }
                if (step.playerOnly && !(sender instanceof Player)) {
                    refuse(sender, "Only players can use this command.");
                    return true;
                }
            }
            int words = args.length - path.size();
            long required = node.args.stream().filter(a -> !a.optional).count();
            boolean greedy = !node.args.isEmpty() && node.args.getLast().greedy;
            if (node.executor == null || words < required || (!greedy && words > node.args.size())) {
                refuse(sender, "Usage: " + usage(sender, label, path, node));
                return true;
            }
            try {
                node.executor.accept(new CommandContext(sender, label, args, names(path)));
            } catch (RuntimeException failure) {
                owner.getLogger().log(Level.SEVERE, "Command /" + label + " " + String.join(" ", args) + " failed", failure);
                refuse(sender, "An internal error occurred while running this command.");
            }
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            if (args.length == 0) {
                return List.of();
            }
            List<CommandSpec> path = new ArrayList<>();
            CommandSpec node = walk(args, args.length - 1, path);
            String prefix = args[args.length - 1];
            int slot = args.length - 1 - path.size();
            Set<String> out = new LinkedHashSet<>();
            if (slot == 0) {
                for (CommandSpec sub : node.subs) {
                    if (sub.visible() && allowed(sender, sub)) {
                        out.add(sub.name);
                    }
                }
            }
            Arg arg = slot < node.args.size() ? node.args.get(slot)
                    : !node.args.isEmpty() && node.args.getLast().greedy ? node.args.getLast() : null;
            if (arg != null && arg.suggester != null) {
                List<String> suggested = arg.suggester.apply(new CommandContext(sender, alias, args, names(path)), prefix);
                if (suggested != null) {
                    out.addAll(suggested);
                }
            }
            String typed = prefix.toLowerCase(Locale.ROOT);
            return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(typed)).toList();
        }

        /** Follows visible sub-nodes over the first {@code limit} words; fills the path; returns the reached node. */
        private CommandSpec walk(String[] args, int limit, List<CommandSpec> path) {
            CommandSpec node = root;
            for (int i = 0; i < limit; i++) {
                CommandSpec next = node.sub(args[i]);
                if (next == null) {
                    break;
                }
                node = next;
                path.add(next);
            }
            return node;
        }

        private static boolean allowed(CommandSender sender, CommandSpec node) {
            return (node.permission == null || sender.hasPermission(node.permission))
                    && (!node.playerOnly || sender instanceof Player);
        }

        private static List<CommandSpec> prepend(CommandSpec root, List<CommandSpec> path) {
            List<CommandSpec> all = new ArrayList<>(path);
            all.addFirst(root);
            return all;
        }

        private static List<String> names(List<CommandSpec> path) {
            return path.stream().map(n -> n.name).toList();
        }

        private static String usage(CommandSender sender, String label, List<CommandSpec> path, CommandSpec node) {
            if (!node.usage.isEmpty()) {
                return LangService.resolve(node.usage, sender);
            }
            StringBuilder line = new StringBuilder("/").append(label);
            names(path).forEach(n -> line.append(' ').append(n));
            if (node.executor == null && !node.subs.isEmpty()) {
                line.append(" <").append(String.join("|", node.subs.stream().map(s -> s.name).toList())).append('>');
            }
            node.args.forEach(a -> line.append(' ').append(a));
            return line.toString();
        }

        private static void refuse(CommandSender sender, String text) {
            sender.sendMessage(Component.text(text, NamedTextColor.RED));
        }
    }
}
