/* Stand-in of the Paper server API for running the plugin without a server: the command map (names, aliases and prefix:name, case-insensitive). */
package standin;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class SCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();
    private final StandinServer server;

    SCommandMap(StandinServer server) {
        this.server = server;
    }

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        for (String alias : command.getAliases()) {
            known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        return known.putIfAbsent(name, command) == null;
    }

    @Override
    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs the line; a false result shows the usage, a failure is logged and reported to the sender. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        // Unlike Bukkit's SimpleCommandMap, which wraps a failure in a CommandException for its
        // caller, this stub logs the failure and tells the sender itself. It also sends the usage
        // text whenever a command returns false.
        try {
            if (!command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length)) && !command.getUsage().isEmpty()) {
                for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + command.getName(), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
