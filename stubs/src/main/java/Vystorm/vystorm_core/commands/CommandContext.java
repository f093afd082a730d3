/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): what a command executor gets. */
package Vystorm.vystorm_core.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

/** The sender, the label as typed, all words after it and the matched sub-command path. */
public final class CommandContext {
    private final CommandSender sender;
    private final String label;
    private final String[] args;
    private final List<String> path;

    CommandContext(CommandSender sender, String label, String[] args, List<String> path) {
        this.sender = sender;
        this.label = label;
        this.args = args.clone();
        this.path = List.copyOf(path);
    }

    public CommandSender sender() {
        return sender;
    }

    /** The alias as typed. */
    public String label() {
        return label;
    }

    /** A fresh copy of every word after the label (while completing, the last one is partial). */
    public String[] rawArgs() {
        return args.clone();
    }

    /** The matched sub-command names in canonical spelling; empty at the root. */
    public List<String> path() {
        return path;
    }

    /** The canonical keyword the typed word matches (ignoring case), or null. */
    public String keyword(String typed, String... canonical) {
        for (String keyword : canonical) {
            if (keyword.equalsIgnoreCase(typed)) {
                return keyword;
            }
        }
        return null;
    }

    /** The display name of a keyword (this core shows keywords in their canonical spelling). */
    public String valueName(String canonical) {
        return canonical;
    }
}
