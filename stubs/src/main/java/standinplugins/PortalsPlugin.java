/* Plain stand-in of the maker's VystormPortals plugin (written from the Worlds plugin's calls): holds the world links. */
package standinplugins;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/** A config with {@code world-links} that Worlds writes into; {@code portals-links} prints them. */
public final class PortalsPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        saveDefaultConfig();
        getCommand("portals-links").setExecutor((sender, command, label, args) -> {
            ConfigurationSection links = getConfig().getConfigurationSection("world-links");
            sender.sendMessage("world-links:" + (links == null || links.getKeys(true).isEmpty() ? " none" : ""));
            if (links != null) {
                for (String key : links.getKeys(true)) {
                    if (!links.isConfigurationSection(key)) {
                        sender.sendMessage("  " + key + " = " + links.get(key));
                    }
                }
            }
            return true;
        });
    }
}
