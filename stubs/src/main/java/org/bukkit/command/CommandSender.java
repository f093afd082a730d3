/* Stand-in of the Paper server API for running the plugin without a server: whoever runs a command (player or console). */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    void sendMessage(String message);
    String getName();
}
