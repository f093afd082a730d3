/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the placeholder registry with its console commands. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.LangService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the namespaces. Console: {@code vplaceholder <player|-> <ns>:<key> [args...]} prints the
 * resolved value, {@code vranking <ns>:<key> [n]} prints a ranking's top rows.
 */
public final class PlaceholderService implements PlaceholderInterface {
    private final CorePlugin core;
    private final Map<String, PlaceholderNamespace> namespaces = new ConcurrentHashMap<>();

    public PlaceholderService(CorePlugin core) {
        this.core = core;
        core.registerCommand("vplaceholder", this::placeholder);
        core.registerCommand("vranking", this::ranking);
    }

    @Override
    public PlaceholderNamespace register(Plugin owner, String namespace) {
        String name = namespace.toLowerCase(Locale.ROOT);
        PlaceholderNamespace ns = namespaces.computeIfAbsent(name, n -> new PlaceholderNamespace(owner, n));
        if (ns.owner != owner) {
            if (ns.owner.isEnabled()) {
                throw new IllegalStateException("Namespace " + name + " belongs to " + ns.owner.getName());
            }
            ns = new PlaceholderNamespace(owner, name);
            namespaces.put(name, ns);
        }
        return ns;
    }

    @Override
    public Optional<PlaceholderNamespace> namespace(String namespace) {
        return Optional.ofNullable(namespaces.get(namespace.toLowerCase(Locale.ROOT)));
    }

    private void placeholder(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[1].contains(":")) {
            sender.sendMessage("Usage: vplaceholder <player|-> <namespace>:<key> [args...]");
            return;
        }
        Player player = args[0].equals("-") ? null : core.player(sender, args[0]);
        if (player == null && !args[0].equals("-")) {
            return;
        }
        String[] id = args[1].split(":", 2);
        PlaceholderNamespace ns = namespaces.get(id[0].toLowerCase(Locale.ROOT));
        PlaceholderValue value = ns == null ? null : ns.values.get(id[1]);
        if (value == null) {
            sender.sendMessage("Unknown placeholder " + args[1] + (ns == null ? "" : "; known: " + ns.values.keySet()));
            return;
        }
        List<String> rest = List.copyOf(Arrays.asList(args).subList(2, args.length));
        String result;
        try {
            result = value.resolve(new PlaceholderContext(player, rest));
        } catch (RuntimeException failure) {
            sender.sendMessage("Placeholder " + args[1] + " failed: " + failure);
            return;
        }
        String description = value.description == null ? "" : " (" + LangService.resolve(value.description, sender) + ")";
        sender.sendMessage(args[1] + (value.arguments.isEmpty() ? "" : " " + value.arguments) + " = " + result + description);
    }

    private void ranking(CommandSender sender, String[] args) {
        if (args.length < 1 || !args[0].contains(":")) {
            sender.sendMessage("Usage: vranking <namespace>:<key> [n]");
            return;
        }
        String[] id = args[0].split(":", 2);
        PlaceholderNamespace ns = namespaces.get(id[0].toLowerCase(Locale.ROOT));
        PlaceholderNamespace.Ranking ranking = ns == null ? null : ns.rankings.get(id[1]);
        if (ranking == null) {
            sender.sendMessage("Unknown ranking " + args[0]);
            return;
        }
        int n;
        try {
            n = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        } catch (NumberFormatException bad) {
            sender.sendMessage("Not a number: " + args[1]);
            return;
        }
        sender.sendMessage("Ranking " + args[0] + ": " + LangService.resolve(ranking.info().labelRef(), sender)
                + " - " + LangService.resolve(ranking.info().descriptionRef(), sender));
        List<RankingSource.Row> rows = ranking.source().rows(n);
        if (rows.isEmpty()) {
            sender.sendMessage("  (no entries)");
        }
        for (int i = 0; i < rows.size(); i++) {
            RankingSource.Row row = rows.get(i);
            sender.sendMessage("  " + (i + 1) + ". " + row.name() + " " + row.value() + " (" + row.id() + ")");
        }
    }
}
