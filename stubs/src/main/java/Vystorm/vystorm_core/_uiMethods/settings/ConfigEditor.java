/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the config editor. */
package Vystorm.vystorm_core._uiMethods.settings;

import Vystorm.vystorm_core.lang.LangService;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Shows a registered config file with labels and values and changes one value:
 * {@code /vadmin config <Plugin>} and {@code /vadmin config <Plugin> set <path> <value...>}. A change is
 * saved to the file, then the plugin's reload callback runs.
 */
public final class ConfigEditor implements ConfigEditorInterface {
    private final Map<String, Registration> files = new ConcurrentHashMap<>();

    private static final class Registration {
        final Plugin owner;
        final String fileName;
        final Runnable onReload;
        final Map<String, String[]> labels = new LinkedHashMap<>();
        final Map<String, SettingPolicy.Activation> activations = new LinkedHashMap<>();

        Registration(Plugin owner, String fileName, Runnable onReload) {
            this.owner = owner;
            this.fileName = fileName;
            this.onReload = onReload;
        }
    }

    public void register(Plugin owner, String fileName, Runnable onReload) {
        files.put(key(owner.getName()), new Registration(owner, fileName, onReload));
    }

    @Override
    public void label(Plugin owner, String path, String labelRef, String descriptionRef) {
        of(owner).labels.put(path, new String[] {labelRef, descriptionRef, ""});
    }

    @Override
    public void feature(Plugin owner, String path, String labelRef, String descriptionRef) {
        of(owner).labels.put(path, new String[] {labelRef, descriptionRef, "feature"});
    }

    @Override
    public void activation(Plugin owner, String path, SettingPolicy.Activation activation) {
        of(owner).activations.put(path, activation);
    }

    private Registration of(Plugin owner) {
        Registration registration = files.get(key(owner.getName()));
        if (registration == null) {
            throw new IllegalStateException(owner.getName() + " has no config file registered");
        }
        return registration;
    }

    private static String key(String plugin) {
        return plugin.toLowerCase(java.util.Locale.ROOT);
    }

    /** The names of the plugins with a registered config. */
    public List<String> plugins() {
        return files.values().stream().filter(r -> r.owner.isEnabled()).map(r -> r.owner.getName()).toList();
    }

    /** Handles {@code config <Plugin> [set <path> <value...>]}; args start after "config". */
    public void command(CommandSender sender, String[] args) {
        Registration r = args.length == 0 ? null : files.get(key(args[0]));
        if (r == null || !r.owner.isEnabled()) {
            sender.sendMessage("Config editor: /vadmin config <plugin> [set <path> <value>]; plugins: " + plugins());
            return;
        }
        File file = new File(r.owner.getDataFolder(), r.fileName);
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception broken) {
            sender.sendMessage(r.fileName + " of " + r.owner.getName() + " cannot be read: " + broken.getMessage());
            return;
        }
        if (args.length >= 4 && args[1].equalsIgnoreCase("set")) {
            set(sender, r, yaml, file, args[2], String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
            return;
        }
        if (args.length > 1) {
            sender.sendMessage("Usage: /vadmin config " + r.owner.getName() + " [set <path> <value>]");
            return;
        }
        sender.sendMessage("[config] " + r.owner.getName() + " " + r.fileName);
        for (String path : yaml.getKeys(true)) {
            if (yaml.get(path) instanceof ConfigurationSection) {
                continue;
            }
            String[] label = r.labels.get(path);
            SettingPolicy.Activation activation = r.activations.get(path);
            sender.sendMessage("  " + path + " = " + yaml.get(path)
                    + (label == null ? "" : " \"" + LangService.resolve(label[0], sender) + "\""
                    + (label[2].isEmpty() ? "" : " [" + label[2] + "]")
                    + " - " + LangService.resolve(label[1], sender))
                    + (activation == null ? "" : " (applies on " + activation.name().toLowerCase(java.util.Locale.ROOT) + ")"));
        }
    }

    private void set(CommandSender sender, Registration r, YamlConfiguration yaml, File file, String path, String typed) {
        Object current = yaml.get(path);
        if (current == null || current instanceof ConfigurationSection) {
            sender.sendMessage("Unknown setting: " + path);
            return;
        }
        Object value;
        try {
            value = switch (current) {
                case Boolean b -> {
                    if (!typed.equalsIgnoreCase("true") && !typed.equalsIgnoreCase("false")) {
                        throw new IllegalArgumentException("true or false expected");
                    }
                    yield Boolean.parseBoolean(typed);
                }
                case Integer i -> Integer.parseInt(typed);
                case Long l -> Long.parseLong(typed);
                case Double d -> Double.parseDouble(typed);
                case List<?> list -> typed.isBlank() ? List.of()
                        : Arrays.stream(typed.split(",")).map(String::trim).toList();
                default -> typed;
            };
        } catch (IllegalArgumentException bad) {
            sender.sendMessage("Not a valid value for " + path + ": " + typed + " (" + bad.getMessage() + ")");
            return;
        }
        yaml.set(path, value);
        try {
            yaml.save(file);
        } catch (Exception failure) {
            sender.sendMessage("Could not save " + r.fileName + ": " + failure.getMessage());
            return;
        }
        sender.sendMessage("Set " + path + " of " + r.owner.getName() + " to " + value + "; reloading.");
        try {
            r.onReload.run();
        } catch (RuntimeException failure) {
            r.owner.getLogger().log(Level.SEVERE, "Reload after a config change failed", failure);
        }
    }
}
