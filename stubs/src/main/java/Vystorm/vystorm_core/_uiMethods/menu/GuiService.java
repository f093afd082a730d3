/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the main menu and GUI services. */
package Vystorm.vystorm_core._uiMethods.menu;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.LangService;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelService;
import Vystorm.vystorm_core.picker.PickerService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The core main menu ({@code /vmenu}) with its entries, plus the panel and picker services.
 * {@code /vmenu} lists the entries the player may see (registered entries and panels registered with
 * {@code menu(...)}), numbered; {@code /vmenu <number|id|plugin:id>} opens one.
 */
public final class GuiService {
    private final CorePlugin core;
    private final PanelService panels;
    private final PickerService pickers;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** One main-menu entry; {@code open} is null for panels, which open through the panel service. */
    private record Entry(Plugin owner, String id, String labelRef, Material icon, Predicate<Player> visible,
                         Consumer<Player> open, String group, String descriptionRef) {
        String fullId() {
            return owner.getName().toLowerCase(Locale.ROOT) + ":" + id;
        }
    }

    public GuiService(CorePlugin core, PanelService panels, PickerService pickers) {
        this.core = core;
        this.panels = panels;
        this.pickers = pickers;
        core.registerCommand("vmenu", this::command);
    }

    public PanelService panels() {
        return panels;
    }

    public PickerService pickers() {
        return pickers;
    }

    /** Adds (or replaces) an entry; {@code visible} is checked each time the menu is drawn. */
    public void registerMenu(Plugin owner, String id, String labelRef, Material icon, Predicate<Player> visible,
                             Consumer<Player> open, String group, String descriptionRef) {
        Entry entry = new Entry(owner, id, labelRef, icon, visible, open, group, descriptionRef);
        entries.put(entry.fullId(), entry);
    }

    /** True when the entry existed. */
    public boolean unregisterMenu(Plugin owner, String id) {
        return entries.remove(owner.getName().toLowerCase(Locale.ROOT) + ":" + id) != null;
    }

    /** Adds the entry {@code tutorial} for the plugin: a short guide to its menu entries. */
    public void registerTutorial(Plugin plugin) {
        registerMenu(plugin, "tutorial", "Tutorial: " + plugin.getName(), Material.BOOK, p -> true,
                p -> tutorial(plugin, p), "help", "How to find " + plugin.getName() + " in this menu");
    }

    private void tutorial(Plugin plugin, Player player) {
        player.sendMessage(Component.text("Tutorial: " + plugin.getName() + " " + plugin.getDescription().getVersion(),
                NamedTextColor.GOLD));
        player.sendMessage(Component.text("Open the main menu with /vmenu and an entry with /vmenu <number>. "
                + plugin.getName() + " offers:"));
        for (Entry entry : visible(player)) {
            if (entry.owner() == plugin && !entry.id().equals("tutorial")) {
                player.sendMessage(Component.text(" - " + LangService.resolve(entry.labelRef(), player) + ": "
                        + LangService.resolve(entry.descriptionRef(), player)));
            }
        }
    }

    /** The entries the player may see now, by group order and then registration. */
    private List<Entry> visible(Player player) {
        List<Entry> all = new ArrayList<>();
        for (PanelService.MenuPanel panel : panels.menuPanels()) {
            all.add(new Entry(panel.owner(), panel.id(), panel.titleRef(), panel.icon(), panel.access(), null,
                    panel.category().group(), panel.descriptionRef()));
        }
        all.addAll(entries.values());
        List<String> order = new ArrayList<>();
        for (MenuCategory category : MenuCategory.values()) {
            order.add(category.group());
        }
        return all.stream()
                .filter(e -> e.owner().isEnabled() && e.visible().test(player))
                .sorted(Comparator.comparingInt((Entry e) -> order.contains(e.group()) ? order.indexOf(e.group()) : order.size())
                        .thenComparing(Entry::fullId))
                .toList();
    }

    private void command(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can open the main menu.");
            return;
        }
        List<Entry> list = visible(player);
        if (args.length == 0) {
            player.sendMessage(Component.text("[menu] Main menu (" + list.size() + " entries)", NamedTextColor.GOLD));
            for (int i = 0; i < list.size(); i++) {
                Entry e = list.get(i);
                player.sendMessage(Component.text("  " + (i + 1) + ". " + e.fullId() + " [" + e.group() + "] "
                        + LangService.resolve(e.labelRef(), player) + " - " + LangService.resolve(e.descriptionRef(), player)
                        + " (" + e.icon() + ")"));
            }
            return;
        }
        String wanted = args[0].toLowerCase(Locale.ROOT);
        Entry chosen = null;
        for (int i = 0; i < list.size(); i++) {
            Entry e = list.get(i);
            if (wanted.equals(String.valueOf(i + 1)) || wanted.equals(e.fullId()) || wanted.equals(e.id())) {
                chosen = e;
                break;
            }
        }
        if (chosen == null) {
            player.sendMessage(Component.text("No menu entry " + args[0] + ".", NamedTextColor.RED));
        } else if (chosen.open() != null) {
            chosen.open().accept(player);
        } else if (panels.of(chosen.owner()).open(player, chosen.id(), "") == PanelOpenResult.NONE) {
            player.sendMessage(Component.text("The entry " + chosen.fullId() + " could not be opened.", NamedTextColor.RED));
        }
    }
}
