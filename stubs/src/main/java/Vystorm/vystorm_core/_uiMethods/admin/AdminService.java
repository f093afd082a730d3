/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the admin hub. */
package Vystorm.vystorm_core._uiMethods.admin;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core._uiMethods.settings.ConfigEditor;
import Vystorm.vystorm_core.lang.LangService;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Admin modules behind {@code /vadmin}: {@code /vadmin} lists modules, actions and config editors;
 * {@code /vadmin <module>} runs the module's open command; {@code /vadmin <module> <action> [argument]}
 * runs the action's command as the sender; {@code /vadmin config ...} is the config editor.
 */
public final class AdminService {
    /** Needed for the config editor. */
    static final String CONFIG_PERMISSION = "vystorm_core.admin";
    private final ConfigEditor config;
    private final Map<String, AdminModule> modules = new ConcurrentHashMap<>();
    private final Map<String, Plugin> owners = new ConcurrentHashMap<>();
    private final Updates updates = new Updates();

    /** Update checks; this stand-in has no network, so it only records the resource ids. */
    public static final class Updates {
        final Map<String, Integer> spigot = new ConcurrentHashMap<>();

        public void spigot(Plugin plugin, int resourceId) {
            spigot.put(plugin.getName(), resourceId);
        }
    }

    public AdminService(CorePlugin core, ConfigEditor config) {
        this.config = config;
        core.registerCommand("vadmin", this::command);
    }

    public Updates updates() {
        return updates;
    }

    public void register(Plugin owner, AdminModule module) {
        modules.put(module.id().toLowerCase(Locale.ROOT), module);
        owners.put(module.id().toLowerCase(Locale.ROOT), owner);
    }

    private void command(CommandSender sender, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("config")) {
            if (!sender.hasPermission(CONFIG_PERMISSION)) {
                sender.sendMessage("You may not edit configs.");
            } else {
                config.command(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            return;
        }
        AdminModule module = args.length == 0 ? null : modules.get(args[0].toLowerCase(Locale.ROOT));
        if (module == null || !owners.get(module.id().toLowerCase(Locale.ROOT)).isEnabled()) {
            list(sender);
            return;
        }
        if (!sender.hasPermission(module.permission())) {
            sender.sendMessage("You may not use " + module.id() + ".");
            return;
        }
        if (args.length == 1) {
            Bukkit.dispatchCommand(sender, module.openCommand());
            return;
        }
        AdminAction action = module.actions().stream().filter(a -> a.id().equalsIgnoreCase(args[1])).findFirst().orElse(null);
        if (action == null || !sender.hasPermission(action.permission())) {
            sender.sendMessage("No action " + args[1] + " in " + module.id() + ".");
            return;
        }
        if (!action.argumentName().isEmpty() && args.length < 3) {
            sender.sendMessage("Usage: /vadmin " + module.id() + " " + action.id() + " <" + action.argumentName()
                    + "> (e.g. " + action.argumentExample() + ")");
            return;
        }
        String argument = args.length > 2 ? " " + String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
        Bukkit.dispatchCommand(sender, module.command() + " " + action.subcommand() + argument);
    }

    private void list(CommandSender sender) {
        sender.sendMessage("[admin] Modules:");
        for (AdminModule module : modules.values()) {
            if (!owners.get(module.id().toLowerCase(Locale.ROOT)).isEnabled() || !sender.hasPermission(module.permission())) {
                continue;
            }
            sender.sendMessage("  " + module.id() + " \"" + LangService.resolve(module.labelRef(), sender) + "\" ("
                    + module.pluginName() + ") - /vadmin " + module.id() + " opens /" + module.openCommand());
            for (AdminAction action : module.actions()) {
                if (sender.hasPermission(action.permission())) {
                    sender.sendMessage("    " + action.id() + (action.argumentName().isEmpty() ? "" : " <" + action.argumentName() + ">")
                            + " \"" + LangService.resolve(action.labelRef(), sender) + "\" - /" + module.command() + " "
                            + action.subcommand() + (action.changes() ? " (changes state)" : ""));
                }
            }
        }
        if (sender.hasPermission(CONFIG_PERMISSION)) {
            sender.sendMessage("  config editors: /vadmin config <plugin> for " + config.plugins());
        }
        updates.spigot.forEach((plugin, id) -> sender.sendMessage("  update check: " + plugin
                + " (Spigot resource " + id + "; not checked, no network)"));
    }
}
