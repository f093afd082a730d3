/* Stand-in of the Paper server API for running the plugin without a server: the server's commands by name and alias. */
package org.bukkit.command;

public interface CommandMap {
    /** Adds the command under its name, aliases and "prefix:name"; false if its name was taken. */
    boolean register(String fallbackPrefix, Command command);

    /** By name or alias, case-insensitive; null if unknown. */
    Command getCommand(String name);
}
