/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a dialog with a
 * title, body, inputs and buttons. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.List;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A multi-input dialog; {@code onClose} runs when it is dismissed without a button. */
public record DialogRequest(Component title, List<DialogBody> body, List<DialogInput> inputs, List<DialogButton> buttons,
                            Predicate<Player> condition, Runnable onClose) { }
