/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one setting of a settings section. */
package Vystorm.vystorm_core._uiMethods.settings;

import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/** A toggle, a choice or a text, read through its getter and changed through its setter (null = accepted, else a refusal ref). */
public final class Setting {
    final String kind;
    final String key;
    final String labelRef;
    final String descriptionRef;
    final Map<String, String> options;
    final Function<Player, Object> get;
    final BiFunction<Player, String, String> set;

    private Setting(String kind, String key, String labelRef, String descriptionRef, Map<String, String> options,
                    Function<Player, Object> get, BiFunction<Player, String, String> set) {
        this.kind = kind;
        this.key = key;
        this.labelRef = labelRef;
        this.descriptionRef = descriptionRef;
        this.options = options;
        this.get = get;
        this.set = set;
    }

    public static Setting toggle(String key, String labelRef, String descriptionRef, Predicate<Player> get,
                                 BiFunction<Player, Boolean, String> set) {
        return new Setting("toggle", key, labelRef, descriptionRef, null, get::test, (p, typed) -> {
            String value = typed.toLowerCase(Locale.ROOT);
            return value.equals("true") || value.equals("on") ? set.apply(p, true)
                    : value.equals("false") || value.equals("off") ? set.apply(p, false)
                    : "Not true or false: " + typed;
        });
    }

    /** Options are id to label, in order; the setter gets the option id. */
    public static Setting choice(String key, String labelRef, String descriptionRef, Map<String, String> options,
                                 Function<Player, String> get, BiFunction<Player, String, String> set) {
        Map<String, String> copy = new java.util.LinkedHashMap<>(options);
        return new Setting("choice", key, labelRef, descriptionRef, copy, get::apply,
                (p, typed) -> copy.containsKey(typed) ? set.apply(p, typed) : "Unknown option: " + typed + " (options: "
                        + String.join(", ", copy.keySet()) + ")");
    }

    public static Setting text(String key, String labelRef, String descriptionRef, int maxLength,
                               Function<Player, String> get, BiFunction<Player, String, String> set) {
        return new Setting("text", key, labelRef, descriptionRef, null, get::apply,
                (p, typed) -> typed.length() > maxLength ? "Longer than " + maxLength + " characters" : set.apply(p, typed));
    }
}
