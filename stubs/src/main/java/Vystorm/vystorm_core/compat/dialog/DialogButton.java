/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a dialog button and
 * what it does with the entered values. */
package Vystorm.vystorm_core.compat.dialog;

import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** A button of a request dialog. */
public record DialogButton(Component label, BiConsumer<Player, DialogResponse> action) { }
