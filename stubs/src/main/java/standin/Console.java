/* Stand-in of the Paper server API for running the plugin without a server: the console, an operator with every permission whose messages print as "[console] text". */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;

record Console(StandinServer server) implements ConsoleCommandSender {
    @Override public void sendMessage(String message) { server.print("[console] ", message); }
    @Override public void sendMessage(Component message) { sendMessage(Host.plain(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isOp() { return true; }
}
