/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): clickable chat components. */
package Vystorm.vystorm_core.message;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

/** Message helpers; {@link #chat()} builds chat buttons. */
public final class MessageService {
    private final Chat chat = new Chat();

    public Chat chat() {
        return chat;
    }

    /**
     * Chat buttons. As the stand-in console shows chat as plain text, each button also shows what it
     * does: {@code label (/command)} or {@code label (copies: text)}.
     */
    public static final class Chat {
        /** A button that runs the command when clicked, with hover text. */
        public Component command(String label, String hover, String command) {
            String line = command.startsWith("/") ? command : "/" + command;
            return Component.text(label, NamedTextColor.AQUA)
                    .append(Component.text(" (" + line + ")", NamedTextColor.DARK_GRAY))
                    .hoverEvent(HoverEvent.showText(Component.text(hover)))
                    .clickEvent(ClickEvent.runCommand(line));
        }

        /** A button that copies the text to the clipboard. */
        public Component copy(String label, String text) {
            return Component.text(label, NamedTextColor.AQUA)
                    .append(Component.text(" (copies: " + text + ")", NamedTextColor.DARK_GRAY))
                    .hoverEvent(HoverEvent.showText(Component.text(text)))
                    .clickEvent(ClickEvent.copyToClipboard(text));
        }
    }
}
