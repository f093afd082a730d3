/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one placeholder value. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/** A placeholder: its key, how it resolves, its argument usage and its description ref. */
public final class PlaceholderValue {
    final String key;
    final Function<PlaceholderContext, Object> resolve;
    String arguments = "";
    String description;

    private PlaceholderValue(String key, Function<PlaceholderContext, Object> resolve) {
        this.key = key;
        this.resolve = resolve;
    }

    /** Resolved for the requesting player (empty without one). */
    public static PlaceholderValue player(String key, Function<Player, Object> resolve) {
        return new PlaceholderValue(key, c -> c.player() == null ? null : resolve.apply(c.player()));
    }

    /** The same for everyone. */
    public static PlaceholderValue global(String key, Supplier<Object> resolve) {
        return new PlaceholderValue(key, c -> resolve.get());
    }

    /** Resolved from the context: player (maybe null) and arguments. */
    public static PlaceholderValue of(String key, Function<PlaceholderContext, Object> resolve) {
        return new PlaceholderValue(key, resolve);
    }

    public PlaceholderValue arguments(String usage) {
        arguments = usage;
        return this;
    }

    public PlaceholderValue description(String ref) {
        description = ref;
        return this;
    }

    /** The value as text: null gives "". */
    String resolve(PlaceholderContext context) {
        Object value = resolve.apply(context);
        return value == null ? "" : String.valueOf(value);
    }
}
