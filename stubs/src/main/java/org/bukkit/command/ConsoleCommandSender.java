/* Stand-in of the Paper server API for running the plugin without a server: the server console. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
