/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a command argument slot. */
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;

/** One argument slot: a single word or the rest of the line, required or optional, with suggestions. */
public final class Arg {
    final String name;
    final boolean greedy;
    boolean optional;
    BiFunction<CommandContext, String, List<String>> suggester;

    private Arg(String name, boolean greedy) {
        this.name = name;
        this.greedy = greedy;
    }

    /** A single-word slot. */
    public static Arg word(String name) {
        return new Arg(name, false);
    }

    /** A slot taking the rest of the line. */
    public static Arg greedy(String name) {
        return new Arg(name, true);
    }

    public Arg optional() {
        optional = true;
        return this;
    }

    /** Suggestions computed from the context and the partial word (which may be null). */
    public Arg suggests(BiFunction<CommandContext, String, List<String>> suggester) {
        this.suggester = suggester;
        return this;
    }

    /** Fixed suggestions. */
    public Arg suggests(List<String> fixed) {
        List<String> copy = List.copyOf(fixed);
        this.suggester = (ctx, prefix) -> copy;
        return this;
    }

    @Override
    public String toString() {
        return (optional ? "[" : "<") + name + (greedy ? "..." : "") + (optional ? "]" : ">");
    }
}
