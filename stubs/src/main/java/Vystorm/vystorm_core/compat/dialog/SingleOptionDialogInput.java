/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a dialog input that
 * chooses one option; the submitted value is the option id. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

/** One of a list of options. */
public final class SingleOptionDialogInput extends DialogInput {
    /** An option: its id, its shown text, and whether it is the initial choice. */
    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) { return new OptionEntry(id, display, initial); }
    }

    private final List<OptionEntry> options;

    SingleOptionDialogInput(String key, Component label, List<OptionEntry> options) {
        super(key, label);
        this.options = options;
    }

    @Override Object initial() {
        for (OptionEntry option : options) if (option.initial()) return option.id();
        return options.isEmpty() ? null : options.getFirst().id();
    }

    @Override Object convert(String typed) {
        for (OptionEntry option : options) if (option.id().equals(typed)) return typed;
        throw new IllegalArgumentException("unknown option " + typed);
    }

    @Override String describe() {
        List<String> shown = new ArrayList<>();
        for (OptionEntry option : options) shown.add(option.id() + "=" + plain(option.display()));
        return head("option") + initial() + " [" + String.join(", ", shown) + "]";
    }
}
