/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a declarative command tree. */
package Vystorm.vystorm_core.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** A command node: name, aliases, argument slots, sub-nodes, access rules and its executor. */
public final class CommandSpec {
    final String name;
    final List<String> aliases;
    final List<Arg> args;
    final List<CommandSpec> subs;
    final Consumer<CommandContext> executor;
    final String permission;
    final boolean playerOnly;
    final BooleanSupplier visible;
    final String usage;

    private CommandSpec(Builder b) {
        name = b.name;
        aliases = List.copyOf(b.aliases);
        args = List.copyOf(b.args);
        subs = b.subs.stream().map(CommandSpec::new).toList();
        executor = b.executor;
        permission = b.permission;
        playerOnly = b.playerOnly;
        visible = b.visible;
        usage = b.usage;
    }

    /** Starts the root node of a command. */
    public static Builder command(String name) {
        return new Builder(name);
    }

    /** The direct sub-node with that name (any case) that is currently visible, or null. */
    CommandSpec sub(String word) {
        for (CommandSpec sub : subs) {
            if (sub.name.equalsIgnoreCase(word) && sub.visible()) {
                return sub;
            }
        }
        return null;
    }

    boolean visible() {
        return visible == null || visible.getAsBoolean();
    }

    /** Builds a node; {@link #sub} configures a child node in a lambda. */
    public static final class Builder {
        private final String name;
        private final List<String> aliases = new ArrayList<>();
        private final List<Arg> args = new ArrayList<>();
        private final List<Builder> subs = new ArrayList<>();
        private Consumer<CommandContext> executor;
        private String permission;
        private boolean playerOnly;
        private BooleanSupplier visible;
        private String usage = "";

        private Builder(String name) {
            this.name = name.toLowerCase(Locale.ROOT);
        }

        public Builder aliases(String... aliases) {
            this.aliases.addAll(List.of(aliases));
            return this;
        }

        public Builder arg(Arg arg) {
            args.add(arg);
            return this;
        }

        public Builder executes(Consumer<CommandContext> handler) {
            executor = handler;
            return this;
        }

        public Builder sub(String name, Consumer<Builder> configure) {
            Builder sub = new Builder(name);
            configure.accept(sub);
            subs.add(sub);
            return this;
        }

        public Builder permission(String node) {
            permission = node;
            return this;
        }

        public Builder playerOnly() {
            playerOnly = true;
            return this;
        }

        public Builder visibleWhen(BooleanSupplier visible) {
            this.visible = visible;
            return this;
        }

        public Builder usage(String usage) {
            this.usage = usage == null ? "" : usage;
            return this;
        }

        public CommandSpec build() {
            return new CommandSpec(this);
        }
    }
}
