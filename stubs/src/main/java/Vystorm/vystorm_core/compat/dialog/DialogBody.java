/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a text block of a
 * dialog. */
package Vystorm.vystorm_core.compat.dialog;

import net.kyori.adventure.text.Component;

/** A message in a dialog's body; the width is for a graphic client. */
public record DialogBody(Component text, int width) {
    public static DialogBody plainMessage(Component text, int width) { return new DialogBody(text, width); }
}
