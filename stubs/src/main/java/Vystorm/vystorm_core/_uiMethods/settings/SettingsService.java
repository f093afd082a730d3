/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): settings sections and the config editor. */
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.LangService;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Settings sections shown to players as text. Console:
 * {@code vsettings <player> show | set <key> <value...> | save | close} acts on the player's open section.
 */
public final class SettingsService {
    private final CorePlugin core;
    private final ConfigEditor config = new ConfigEditor();
    private final Map<String, SettingsSection> sections = new ConcurrentHashMap<>();
    private final Map<UUID, String> open = new ConcurrentHashMap<>();

    public SettingsService(CorePlugin core) {
        this.core = core;
        core.registerCommand("vsettings", this::command);
    }

    public ConfigEditor config() {
        return config;
    }

    /** Registers the section as {@code <plugin lower case>:<id>}. */
    public void register(Plugin owner, SettingsSection section) {
        sections.put(owner.getName().toLowerCase(Locale.ROOT) + ":" + section.id, section);
    }

    /** Shows the section; false when it is unknown, not permitted, or the client cannot show core screens. */
    public boolean openSection(Player player, String fullId) {
        SettingsSection section = sections.get(fullId.toLowerCase(Locale.ROOT));
        if (section == null || (section.permission != null && !section.permission.isEmpty()
                && !player.hasPermission(section.permission)) || !core.gui().panels().canShowPanels(player)) {
            return false;
        }
        open.put(player.getUniqueId(), fullId.toLowerCase(Locale.ROOT));
        show(player, section);
        return true;
    }

    private void show(Player player, SettingsSection section) {
        player.sendMessage(Component.text("[settings] " + LangService.resolve(section.titleRef, player)
                + " - " + LangService.resolve(section.descriptionRef, player), NamedTextColor.GOLD));
        for (Setting s : section.settings) {
            Object value;
            try {
                value = s.get.apply(player);
            } catch (RuntimeException failure) {
                value = "?";
                core.getLogger().log(Level.WARNING, "Setting " + s.key + " could not be read", failure);
            }
            player.sendMessage(Component.text("  " + s.kind + " " + s.key + " \"" + LangService.resolve(s.labelRef, player)
                    + "\" = " + value + (s.options == null ? "" : " " + s.options.keySet())));
        }
    }

    private void command(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: vsettings <player> show | set <key> <value...> | save | close");
            return;
        }
        Player player = core.player(sender, args[0]);
        if (player == null) {
            return;
        }
        String id = open.get(player.getUniqueId());
        SettingsSection section = id == null ? null : sections.get(id);
        if (section == null) {
            sender.sendMessage(player.getName() + " has no settings section open.");
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "show" -> show(player, section);
            case "close" -> open.remove(player.getUniqueId());
            case "save" -> section.onSave.accept(player);
            case "set" -> {
                Setting setting = args.length < 3 ? null
                        : section.settings.stream().filter(s -> s.key.equalsIgnoreCase(args[2])).findFirst().orElse(null);
                if (setting == null) {
                    sender.sendMessage("Unknown setting" + (args.length < 3 ? "" : ": " + args[2]));
                    return;
                }
                String refusal = setting.set.apply(player, String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
                if (refusal != null) {
                    player.sendMessage(Component.text(LangService.resolve(refusal, player), NamedTextColor.RED));
                }
                show(player, section);
            }
            default -> sender.sendMessage("Unknown action " + args[1]);
        }
    }
}
