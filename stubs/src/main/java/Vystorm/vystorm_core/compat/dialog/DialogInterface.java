/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): dialogs shown to a
 * player (confirm, one-line prompt, multi-input form). */
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The dialog service; each answer runs on the main thread only while {@code condition} still holds. */
public interface DialogInterface {
    /** Yes or no; closing counts as no. */
    void confirm(Plugin owner, Player player, String title, String body, Runnable yes, Runnable no, Predicate<Player> condition);

    /** A one-line text answer; closing runs {@code cancel}. */
    void prompt(Plugin owner, Player player, String title, String question, String initial, Consumer<String> submit,
                Runnable cancel, Predicate<Player> condition);

    /** A dialog with inputs and buttons. */
    void open(Plugin owner, Player player, DialogRequest request);
}
