/* Stand-in of the Paper server API for running the plugin without a server: runs a plugin command. */
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
