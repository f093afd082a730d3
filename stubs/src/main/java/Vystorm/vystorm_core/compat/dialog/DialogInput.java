/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the inputs of a
 * request dialog (text, single option, boolean) with their builders. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** A dialog input keyed by {@code key}. */
public abstract class DialogInput {
    final String key;
    final Component label;

    DialogInput(String key, Component label) {
        this.key = key;
        this.label = label;
    }

    public static TextBuilder text(String key, Component label) { return new TextBuilder(key, label); }

    public static SingleOptionBuilder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> options) {
        return new SingleOptionBuilder(key, label, options);
    }

    public static BoolBuilder bool(String key, Component label) { return new BoolBuilder(key, label); }

    /** The value when the player leaves the input as it is. */
    abstract Object initial();

    /** Converts a typed value, or throws IllegalArgumentException with the reason. */
    abstract Object convert(String typed);

    /** The input as one text line. */
    abstract String describe();

    static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    String head(String type) { return "input " + key + " \"" + plain(label) + "\" (" + type + ") = "; }

    /** A text input, which is also its own builder. */
    public static final class TextBuilder extends DialogInput {
        private int maxLength;
        private String initial = "";

        TextBuilder(String key, Component label) { super(key, label); }

        public TextBuilder maxLength(int max) { this.maxLength = max; return this; }
        public TextBuilder initial(String value) { this.initial = value == null ? "" : value; return this; }
        public DialogInput build() { return this; }

        @Override Object initial() { return initial; }
        @Override Object convert(String typed) {
            if (maxLength > 0 && typed.length() > maxLength) throw new IllegalArgumentException("at most " + maxLength + " characters");
            return typed;
        }
        @Override String describe() { return head("text") + "\"" + initial + "\""; }
    }

    /** A boolean input, which is also its own builder. */
    public static final class BoolBuilder extends DialogInput {
        private boolean initial;

        BoolBuilder(String key, Component label) { super(key, label); }

        public BoolBuilder initial(boolean value) { this.initial = value; return this; }
        public DialogInput build() { return this; }

        @Override Object initial() { return initial; }
        @Override Object convert(String typed) {
            return switch (typed.toLowerCase(Locale.ROOT)) {
                case "true", "on", "yes" -> Boolean.TRUE;
                case "false", "off", "no" -> Boolean.FALSE;
                default -> throw new IllegalArgumentException("true or false expected");
            };
        }
        @Override String describe() { return head("bool") + initial; }
    }

    public static final class SingleOptionBuilder {
        private final SingleOptionDialogInput input;

        SingleOptionBuilder(String key, Component label, List<SingleOptionDialogInput.OptionEntry> options) {
            input = new SingleOptionDialogInput(key, label, List.copyOf(options));
        }

        public DialogInput build() { return input; }
    }
}
