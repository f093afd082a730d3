/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the dialog service
 * (dialogs()). A dialog is shown to the player as chat lines and answered from the console with
 * `vdialog <player> yes | no | close | text <line...> | button <n> [key=value ...]`; the plugin's callback
 * runs on the main thread once the dialog's condition still holds. */
package Vystorm.vystorm_core.compat.dialog;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.lang.LangService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/** Dialogs shown as text and answered from the console; one open dialog per player. */
public final class DialogService implements DialogInterface, Listener {
    /** An open dialog: a confirm (yes/no), a prompt (submit/cancel) or a request. */
    private record Open(Plugin owner, Predicate<Player> condition, Runnable yes, Runnable no, String initial,
                        Consumer<String> submit, DialogRequest request) { }

    private final Map<UUID, Open> open = new HashMap<>();

    public DialogService(CorePlugin core) {
        core.getServer().getPluginManager().registerEvents(this, core);
        core.getServer().getCommandMap().register("vystorm_core", new Command("vdialog", "Answers a player's open dialog",
                "vdialog <player> yes | no | close | text <line...> | button <n> [key=value ...]", List.of()) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                Player player = args.length < 2 ? null : core.getServer().getPlayerExact(args[0]);
                String refusal = player == null ? "usage: vdialog <online player> yes | no | close | text <line...>"
                        + " | button <n> [key=value ...]" : answer(player, args);
                if (refusal != null) sender.sendMessage(refusal);
                return true;
            }
        });
    }

    @Override public void confirm(Plugin owner, Player player, String title, String body, Runnable yes, Runnable no,
                                  Predicate<Player> condition) {
        show(player, new Open(owner, condition, yes, no, null, null, null), title, body, List.of("  [yes] [no]"));
    }

    @Override public void prompt(Plugin owner, Player player, String title, String question, String initial,
                                 Consumer<String> submit, Runnable cancel, Predicate<Player> condition) {
        String value = initial == null ? "" : initial;
        show(player, new Open(owner, condition, null, cancel, value, submit, null), title, question,
                List.of("  text = \"" + value + "\""));
    }

    @Override public void open(Plugin owner, Player player, DialogRequest request) {
        List<String> lines = new ArrayList<>();
        for (DialogInput input : request.inputs()) lines.add("  " + input.describe());
        for (int i = 0; i < request.buttons().size(); i++)
            lines.add("  [" + (i + 1) + "] " + DialogInput.plain(request.buttons().get(i).label()));
        StringBuilder body = new StringBuilder();
        for (DialogBody part : request.body()) body.append(body.isEmpty() ? "" : "\n").append(DialogInput.plain(part.text()));
        show(player, new Open(owner, request.condition(), null, request.onClose(), null, null, request),
                DialogInput.plain(request.title()), body.toString(), lines);
    }

    /** Makes the dialog the player's open one (replacing any other) and shows it. */
    private void show(Player player, Open dialog, String title, String body, List<String> rest) {
        open.put(player.getUniqueId(), dialog);
        player.sendMessage(Component.text("[dialog] " + LangService.resolve(title, player)));
        String text = body == null ? "" : LangService.resolve(body, player);
        if (!text.isEmpty()) for (String line : text.split("\n")) player.sendMessage(Component.text("  " + line));
        for (String line : rest) player.sendMessage(Component.text(line));
    }

    /** Handles one vdialog line; returns a refusal for the console, or null. */
    private String answer(Player player, String[] args) {
        Open dialog = open.get(player.getUniqueId());
        if (dialog == null) return player.getName() + " has no open dialog";
        Runnable callback;
        switch (args[1]) {
            case "yes", "no" -> {
                if (dialog.submit() != null || dialog.request() != null) return "the open dialog is not a yes/no question";
                callback = args[1].equals("yes") ? dialog.yes() : dialog.no();
            }
            case "close" -> callback = dialog.no();
            case "text" -> {
                if (dialog.submit() == null) return "the open dialog is not a prompt";
                String line = args.length > 2 ? String.join(" ", List.of(args).subList(2, args.length)) : dialog.initial();
                callback = () -> dialog.submit().accept(line);
            }
            case "button" -> {
                if (dialog.request() == null) return "the open dialog has no buttons";
                List<DialogButton> buttons = dialog.request().buttons();
                int n;
                try { n = Integer.parseInt(args.length > 2 ? args[2] : ""); } catch (NumberFormatException bad) { n = 0; }
                if (n < 1 || n > buttons.size()) return "choose a button 1.." + buttons.size();
                Map<String, DialogInput> inputs = new LinkedHashMap<>();
                for (DialogInput input : dialog.request().inputs()) inputs.put(input.key, input);
                Map<String, String> typed = new LinkedHashMap<>();
                String key = null;
                for (String word : List.of(args).subList(3, args.length)) {
                    int eq = word.indexOf('=');
                    if (eq > 0) typed.put(key = word.substring(0, eq), word.substring(eq + 1));
                    else if (key != null) typed.put(key, typed.get(key) + " " + word);
                    else return "usage: vdialog <player> button <n> [key=value ...] (a word without = continues the value before it)";
                }
                Map<String, Object> values = new LinkedHashMap<>();
                inputs.forEach((id, input) -> values.put(id, input.initial()));
                for (Map.Entry<String, String> entry : typed.entrySet()) {
                    DialogInput input = inputs.get(entry.getKey());
                    if (input == null) return "no input " + entry.getKey() + " in this dialog";
                    try {
                        values.put(entry.getKey(), input.convert(entry.getValue()));
                    } catch (IllegalArgumentException bad) {
                        return entry.getKey() + ": " + bad.getMessage();
                    }
                }
                DialogButton button = buttons.get(n - 1);
                DialogResponse response = new DialogResponse(values);
                callback = () -> button.action().accept(player, response);
            }
            default -> { return "unknown answer " + args[1]; }
        }
        open.remove(player.getUniqueId());
        if (callback != null && dialog.owner().isEnabled() && dialog.condition().test(player)) callback.run();
        return null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { open.remove(event.getPlayer().getUniqueId()); }
}
