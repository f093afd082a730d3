/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the panel service
 * (gui().panels()). Keeps every plugin's panels, the sessions and the open panel of each player, shows
 * panels as chat lines and takes the player's actions from the console commands
 * `vpanel <player> ...` and `vclient <player> nopanels|panels`. */
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;
import Vystorm.vystorm_core.lang.LangService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

/** The panels of all plugins and the players' open panels. */
public final class PanelService implements Listener {
    /** A panel registered with {@code menu(...)}, for the core main menu. */
    public record MenuPanel(Plugin owner, String id, String titleRef, MenuCategory category, Material icon,
                            String descriptionRef, Predicate<Player> access) { }

    /** A panel open for a player: which panel, its argument and session, and the page last rendered. */
    static final class Open {
        final Panels panels;
        final String id;
        final String arg;
        final PanelSession session;
        Panel view;

        Open(Panels panels, String id, String arg, PanelSession session) {
            this.panels = panels;
            this.id = id;
            this.arg = arg;
            this.session = session;
        }
    }

    /** A console action the panel refuses (unknown element, wrong value, disabled ...). */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) { super(message, null, false, false); }
    }

    final CorePlugin core;
    private final Map<String, Panels> owners = new LinkedHashMap<>();
    private final Map<UUID, Map<String, PanelSession>> sessions = new HashMap<>();
    private final Map<UUID, Open> opens = new HashMap<>();
    private final Map<UUID, Runnable> confirms = new HashMap<>();
    private final Set<UUID> noPanels = new HashSet<>();

    public PanelService(CorePlugin core) {
        this.core = core;
        core.getServer().getPluginManager().registerEvents(this, core);
        core.getServer().getCommandMap().register("vystorm_core", new Command("vpanel",
                "Acts on a player's open panel", "vpanel <player> show|press|set|submit|select|tab|page|sort|close|confirm", List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                vpanel(sender, args);
                return true;
            }
        });
        core.getServer().getCommandMap().register("vystorm_core", new Command("vclient",
                "Marks a player's client as able or unable to show panels", "vclient <player> nopanels|panels", List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                vclient(sender, args);
                return true;
            }
        });
    }

    /** The owner-scoped panel handle (the same one on every call). */
    public Panels of(Plugin owner) {
        return owners.computeIfAbsent(owner.getName(), name -> new Panels(this, owner));
    }

    /** Every registered panel whose spec called {@code menu(...)}. */
    public List<MenuPanel> menuPanels() {
        List<MenuPanel> list = new ArrayList<>();
        for (Panels panels : owners.values()) {
            panels.specs.forEach((id, spec) -> {
                if (spec.category != null) list.add(new MenuPanel(panels.owner, id, spec.titleRef, spec.category,
                        spec.icon, spec.descriptionRef, spec.access));
            });
        }
        return list;
    }

    /** False for a player marked with {@code vclient <player> nopanels}. */
    public boolean canShowPanels(Player player) { return !noPanels.contains(player.getUniqueId()); }

    /** Shows a handler's result to the player: its message and its field errors (refs resolved). */
    public static void tell(Player player, Result result) {
        if (result == null) return;
        NamedTextColor color = result.success() ? NamedTextColor.GREEN : NamedTextColor.RED;
        String message = result.message() == null ? "" : LangService.resolve(result.message(), player);
        if (!message.isBlank()) player.sendMessage(Component.text(message, color));
        result.fields().forEach((field, text) ->
                player.sendMessage(Component.text(field + ": " + LangService.resolve(text, player), color)));
    }

    PanelSession session(Player player, String key) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>())
                .computeIfAbsent(key, k -> new PanelSession());
    }

    /** Calls the renderer, makes the panel the player's open one and shows it. */
    void render(Player player, Open open) {
        PanelSpec spec = open.panels.specs.get(open.id);
        if (spec == null) return;
        open.view = spec.render.apply(new PanelContext(open.panels, player, open.arg, open.session));
        if (opens.put(player.getUniqueId(), open) != open) confirms.remove(player.getUniqueId());
        show(player, open);
    }

    private static void show(Player player, Open open) {
        for (String line : open.view.lines(open.id)) player.sendMessage(Component.text(line));
    }

    private void close(Player player, Open open) {
        if (opens.remove(player.getUniqueId(), open)) {
            confirms.remove(player.getUniqueId());
            player.sendMessage(Component.text("[panel " + open.id + "] closed"));
        }
    }

    void closeAll(Panels panels, String id) {
        for (Player player : List.copyOf(core.getServer().getOnlinePlayers())) {
            Open open = opens.get(player.getUniqueId());
            if (open != null && open.panels == panels && (id == null || open.id.equals(id))) close(player, open);
        }
    }

    /** Runs a handler for the player's action, shows its result, then closes or re-renders as it asked. */
    private void act(Player player, Open open, Function<PanelAction, Result> handler, boolean reshow) {
        PanelAction action = new PanelAction(this, player, open);
        Result result;
        try {
            result = handler.apply(action);
        } finally {
            action.done = true;
        }
        tell(player, result);
        if (action.next != null || action.refresh) finish(action);
        else if (reshow && opens.get(player.getUniqueId()) == open) show(player, open);
    }

    /** Applies an action's closeAndThen (close now, follow-up next tick) or refresh. */
    void finish(PanelAction action) {
        Player player = action.player();
        if (action.next != null) {
            Consumer<Player> next = action.next;
            action.next = null;
            close(player, action.open);
            core.getServer().getScheduler().runTask(core, () -> next.accept(player));
        } else if (action.refresh) {
            action.refresh = false;
            if (opens.get(player.getUniqueId()) == action.open) render(player, action.open);
        }
    }

    /** Runs the action now, or first asks the player when the element has a confirm question. */
    private void ask(Player player, Open open, String title, String text, Function<PanelAction, Result> handler) {
        if (title == null) {
            act(player, open, handler, false);
            return;
        }
        confirms.put(player.getUniqueId(), () -> act(player, open, handler, false));
        player.sendMessage(Component.text("[confirm] " + title));
        if (text != null && !text.isEmpty()) for (String line : text.split("\n")) player.sendMessage(Component.text("  " + line));
        player.sendMessage(Component.text("  [yes] [no]"));
    }

    /** The element with the id; {@code <rowKey>/<id>} names the one in the table row with that key. */
    private static Ui.Element<?> find(List<? extends Ui.Element<?>> elements, String id) {
        for (Ui.Element<?> element : elements) {
            if (id.equals(element.id)) return element;
            if (element instanceof Ui.Table table) {
                for (Ui.Row row : table.rows) {
                    if (!id.startsWith(row.key + "/")) continue;
                    Ui.Element<?> cell = find(row.parts(), id.substring(row.key.length() + 1));
                    if (cell != null) return cell;
                }
            }
            Ui.Element<?> inner = find(element.parts(), id);
            if (inner != null) return inner;
        }
        return null;
    }

    private static Object convert(Ui.Field<?> field, String typed) {
        try {
            return field.convert(typed);
        } catch (IllegalArgumentException bad) {
            throw new Refusal(field.id + ": " + bad.getMessage());
        }
    }

    private static void fields(List<? extends Ui.Element<?>> elements, Map<String, Ui.Field<?>> into) {
        for (Ui.Element<?> element : elements) {
            if (element instanceof Ui.Field<?> field && field.id != null) into.put(field.id, field);
            fields(element.parts(), into);
        }
    }

    private Player player(String name) {
        Player player = core.getServer().getPlayerExact(name);
        if (player == null) throw new Refusal("no online player " + name);
        return player;
    }

    private static void need(boolean condition, String refusal) {
        if (!condition) throw new Refusal(refusal);
    }

    private void vclient(CommandSender sender, String[] args) {
        try {
            need(args.length == 2 && List.of("nopanels", "panels").contains(args[1]), "usage: vclient <player> nopanels|panels");
            Player player = player(args[0]);
            if (args[1].equals("panels")) noPanels.remove(player.getUniqueId());
            else {
                noPanels.add(player.getUniqueId());
                Open open = opens.get(player.getUniqueId());
                if (open != null) close(player, open);
            }
            sender.sendMessage(player.getName() + " can " + (canShowPanels(player) ? "" : "not ") + "show panels");
        } catch (Refusal refusal) {
            sender.sendMessage(refusal.getMessage());
        }
    }

    private void vpanel(CommandSender sender, String[] args) {
        try {
            need(args.length >= 2, "usage: vpanel <player> show | press <id> | set <id> <value...> | submit <formId> [key=value ...]"
                    + " | select <id> <key> | tab <id> <tabId> | page <id> <n> | sort <id> <column> [desc] | close | confirm yes|no"
                    + " (<rowKey>/<id> names an element in a table row)");
            Player player = player(args[0]);
            Open open = opens.get(player.getUniqueId());
            need(open != null, player.getName() + " has no open panel");
            String op = args[1];
            if (op.equals("close")) { close(player, open); return; }
            PanelSpec spec = open.panels.specs.get(open.id);
            need(spec != null && spec.access.test(player), "refused: " + player.getName() + " has no access to this panel");
            if (op.equals("show")) { render(player, open); return; }
            if (op.equals("confirm")) {
                need(args.length == 3 && List.of("yes", "no").contains(args[2]), "usage: vpanel <player> confirm yes|no");
                Runnable pending = confirms.remove(player.getUniqueId());
                need(pending != null, "no question is open");
                if (args[2].equals("yes")) pending.run();
                return;
            }
            need(args.length >= 3, "usage: vpanel <player> " + op + " <elementId> ...");
            Ui.Element<?> element = find(open.view.children, args[2]);
            if (element == null) element = find(open.view.footer, args[2]);
            need(element != null, "no element " + args[2] + " in this panel");
            need(!element.disabled, "refused: " + args[2] + " is disabled");
            String rest = String.join(" ", List.of(args).subList(3, args.length));
            switch (op) {
                case "press" -> {
                    need(element instanceof Ui.Button b && b.onClick != null, args[2] + " is not a button");
                    Ui.Button button = (Ui.Button) element;
                    ask(player, open, button.confirmTitle, button.confirmText, button.onClick);
                }
                case "set" -> {
                    if (element instanceof Ui.Tabs tabs) { tab(player, open, tabs, rest); return; }
                    need(element instanceof Ui.Field<?>, args[2] + " is not a field");
                    Ui.Field<?> field = (Ui.Field<?>) element;
                    Object value = convert(field, rest);
                    field.store(value);
                    BiFunction<PanelAction, Object, Result> handler = field.handler();
                    if (handler != null) act(player, open, a -> handler.apply(a, value), false);
                }
                case "submit" -> {
                    need(element instanceof Ui.Form form && form.onSubmit != null, args[2] + " is not a form");
                    Ui.Form form = (Ui.Form) element;
                    Map<String, Ui.Field<?>> fields = new LinkedHashMap<>();
                    fields(form.children, fields);
                    Map<String, Object> values = new LinkedHashMap<>();
                    fields.forEach((id, field) -> values.put(id, field.current()));
                    Map<String, String> typed = new LinkedHashMap<>();
                    String key = null;
                    for (String word : List.of(args).subList(3, args.length)) {
                        int eq = word.indexOf('=');
                        if (eq > 0) {
                            key = word.substring(0, eq);
                            typed.put(key, word.substring(eq + 1));
                        } else {
                            need(key != null, "usage: vpanel <player> submit <formId> [key=value ...] (a word without = continues the value before it)");
                            typed.put(key, typed.get(key) + " " + word);
                        }
                    }
                    typed.forEach((id, text) -> {
                        need(fields.containsKey(id), "no field " + id + " in form " + args[2]);
                        values.put(id, convert(fields.get(id), text));
                    });
                    ask(player, open, form.confirmTitle, form.confirmText, a -> form.onSubmit.apply(a, values));
                }
                case "select" -> {
                    need(args.length == 4, "usage: vpanel <player> select <id> <key>");
                    String row = args[3];
                    if (element instanceof Ui.Table table && table.onSelect != null) {
                        need(table.rows.stream().anyMatch(r -> r.key.equals(row)), "no row " + row);
                        table.selected = row;
                        act(player, open, a -> table.onSelect.apply(a, row), false);
                    } else if (element instanceof Ui.ListView list && list.onSelect != null) {
                        need(list.items.stream().anyMatch(i -> i.key.equals(row)), "no item " + row);
                        list.selected = row;
                        act(player, open, a -> list.onSelect.apply(a, row), false);
                    } else throw new Refusal(args[2] + " is not a selectable table or list");
                }
                case "tab" -> {
                    need(element instanceof Ui.Tabs, args[2] + " is not a tab bar");
                    tab(player, open, (Ui.Tabs) element, rest);
                }
                case "page" -> {
                    need(element instanceof Ui.Table t && t.onPage != null, args[2] + " is not a paged table");
                    Ui.Table table = (Ui.Table) element;
                    int page;
                    try { page = Integer.parseInt(rest); } catch (NumberFormatException bad) { throw new Refusal("page number expected"); }
                    need(page >= 0 && page < Math.max(1, table.pages), "page " + page + " is not in 0.." + (Math.max(1, table.pages) - 1));
                    act(player, open, a -> table.onPage.apply(a, page), false);
                }
                case "sort" -> {
                    need(element instanceof Ui.Table t && t.onSort != null, args[2] + " is not a sortable table");
                    Ui.Table table = (Ui.Table) element;
                    need(args.length == 4 || args.length == 5 && args[4].equals("desc"), "usage: vpanel <player> sort <id> <column> [desc]");
                    need(table.columns.stream().anyMatch(c -> c.id().equals(args[3]) && c.sortable()), "column " + args[3] + " is not sortable");
                    Ui.Sort sort = new Ui.Sort(args[3], args.length == 5);
                    act(player, open, a -> table.onSort.apply(a, sort), false);
                }
                default -> throw new Refusal("unknown action " + op);
            }
        } catch (Refusal refusal) {
            sender.sendMessage(refusal.getMessage());
        }
    }

    /** Switches the shown tab (as the client does), tells the plugin, and shows the panel again. */
    private void tab(Player player, Open open, Ui.Tabs tabs, String id) {
        need(tabs.tabs.stream().anyMatch(t -> t.id().equals(id)), "no tab " + id);
        tabs.selected = id;
        if (tabs.onTab != null) act(player, open, a -> tabs.onTab.apply(a, id), true);
        else show(player, open);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        sessions.remove(id);
        opens.remove(id);
        confirms.remove(id);
    }

    @EventHandler
    public void onDisable(PluginDisableEvent event) {
        Panels panels = owners.remove(event.getPlugin().getName());
        if (panels != null) closeAll(panels, null);
    }
}
