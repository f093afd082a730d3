/*
 * Maps each menu entry id to the subcommand and argument shape it stands for. From that it derives
 * the permission node and the feature switches that decide whether a menu action is offered. node
 * and switches look up the entry and delegate to WorldsCommand. refusal combines the two checks,
 * and table lists the result for every entry.
 */
package at.pelnolin.vystormworlds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.configuration.ConfigurationSection;

final class MenuAccess {
    /**
     * args holds placeholder words that follow sub, e.g. send stands for tp WORLD PLAYER.
     */
    record Entry(String id, String sub, String... args) {}

    static final List<Entry> ENTRIES = List.of(
            new Entry("selector", "menu"), new Entry("travel", "tp", "WORLD"),
            new Entry("spawn", "spawn"), new Entry("arrival", "arrival"),
            new Entry("favorite", "favorite"), new Entry("visit", "visit"),
            new Entry("leave", "leave"), new Entry("overview", "admin"),
            new Entry("list", "list"), new Entry("groups", "groups"),
            new Entry("reload", "reload"), new Entry("new-world", "create"),
            new Entry("import", "import"), new Entry("templates", "template"),
            new Entry("world-page", "edit"), new Entry("settings-dialog", "settings"),
            new Entry("info", "info"), new Entry("apply", "set"), new Entry("link", "link"),
            new Entry("set-spawn", "setspawn"), new Entry("go", "tp", "WORLD"),
            new Entry("send", "tp", "WORLD", "PLAYER"), new Entry("load", "load"),
            new Entry("unload", "unload"), new Entry("clone", "clone"),
            new Entry("regen", "regen"), new Entry("delete", "delete"),
            new Entry("border-start", "edit"), new Entry("game-rules", "edit"));

    private MenuAccess() {}

    /**
     * Linear search. An unknown id throws IllegalArgumentException, which node, switches, refusal,
     * allowed and table all pass on.
     */
    static Entry entry(String id) {
        for (Entry e : ENTRIES) {
            if (e.id().equals(id)) return e;
        }
        throw new IllegalArgumentException("unknown menu entry " + id);
    }

    static String node(String id) {
        Entry e = entry(id);
        // Only tp with two or more arguments (the send entry) needs vystormworlds.admin; travel
        // and go get whatever node WorldsCommand gives for tp.
        return e.sub().equals("tp") && e.args().length > 1
                ? "vystormworlds.admin" : WorldsCommand.nodeOf(e.sub());
    }

    static List<String> switches(String id) {
        Entry e = entry(id);
        // Puts sub first, e.g. send gives [tp, WORLD, PLAYER], so switchesOf sees the same shape
        // as a typed command.
        String[] args = new String[e.args().length + 1];
        args[0] = e.sub();
        System.arraycopy(e.args(), 0, args, 1, e.args().length);
        return WorldsCommand.switchesOf(e.sub(), args);
    }

    static String refusal(String id, Predicate<String> hasPermission,
                          ConfigurationSection config) {
        // Permission is tested before any switch, so "denied" wins over "feature-off"; null means
        // allowed.
        if (!hasPermission.test(node(id))) return "denied";
        for (String key : switches(id)) {
            if (!Features.on(config, key)) return "feature-off";
        }
        return null;
    }

    static boolean allowed(String id, Predicate<String> hasPermission,
                           ConfigurationSection config) {
        return refusal(id, hasPermission, config) == null;
    }

    static Map<String, String> table() {
        // LinkedHashMap keeps the ENTRIES order; each value is the node, a space and the switch
        // list.
        Map<String, String> out = new LinkedHashMap<>();
        for (Entry e : ENTRIES) out.put(e.id(), node(e.id()) + " " + switches(e.id()));
        return out;
    }
}
