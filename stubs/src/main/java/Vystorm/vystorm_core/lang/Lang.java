/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one plugin's messages. */
package Vystorm.vystorm_core.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Messages of one plugin: {@code lang/en.yml} bundled in the plugin, copied to
 * {@code <dataFolder>/lang/en.yml} on first use. Texts are MiniMessage; placeholders are passed as
 * alternating name/value pairs and fill the tag of the same name ({@code "world", "arena"} fills
 * {@code <world>}). Keys missing from the data-folder copy are taken from the bundled file.
 */
public final class Lang {
    static final String FILE = "lang/en.yml";
    /** Prefix of the tokens returned by {@link #ref(String)}. */
    static final String REF = "lang:";

    private final Plugin plugin;
    private final String id;
    private volatile Map<String, String> texts = Map.of();

    Lang(Plugin plugin) {
        this.plugin = plugin;
        this.id = LangService.id(plugin);
        reload();
    }

    /** Sends the formatted message to a player or the console. */
    public void send(CommandSender to, String key, Object... placeholders) {
        to.sendMessage(component(to, key, placeholders));
    }

    /** The message as plain text. */
    public String plain(CommandSender viewer, String key, Object... placeholders) {
        return PlainTextComponentSerializer.plainText().serialize(component(viewer, key, placeholders));
    }

    /** The message as one component (a multi-line text keeps its line breaks). */
    public Component component(CommandSender viewer, String key, Object... placeholders) {
        String text = texts.get(key);
        return text == null ? missing(key) : parse(text, placeholders);
    }

    /** The message split into one component per line. */
    public List<Component> lines(CommandSender viewer, String key, Object... placeholders) {
        String text = texts.get(key);
        if (text == null) {
            return List.of(missing(key));
        }
        List<Component> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            lines.add(parse(line, placeholders));
        }
        return lines;
    }

    /** An unknown key shows as itself, and is logged so a missing text is noticed. */
    private Component missing(String key) {
        plugin.getLogger().warning("Missing language key " + key);
        return Component.text(key);
    }

    /** Sends the message to the player's action bar. */
    public void actionBar(Player player, String key, Object... placeholders) {
        player.sendActionBar(component(player, key, placeholders));
    }

    /** A token for the key that core screens resolve per viewer through {@link LangService#resolve}. */
    public String ref(String key) {
        return REF + id + "/" + key;
    }

    /** Rereads the data-folder copy (and the bundled defaults). */
    public void reload() {
        Map<String, String> loaded = new HashMap<>();
        try (InputStream bundled = plugin.getResource(FILE)) {
            if (bundled != null) {
                read(new java.io.InputStreamReader(bundled, StandardCharsets.UTF_8), loaded);
            }
        } catch (IOException | RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, "Bundled " + FILE + " could not be read", failure);
        }
        Path copy = plugin.getDataFolder().toPath().resolve(FILE);
        try {
            if (!Files.exists(copy)) {
                try (InputStream bundled = plugin.getResource(FILE)) {
                    if (bundled != null) {
                        Files.createDirectories(copy.getParent());
                        Files.copy(bundled, copy);
                    }
                }
            }
            if (Files.exists(copy)) {
                try (Reader reader = Files.newBufferedReader(copy, StandardCharsets.UTF_8)) {
                    read(reader, loaded);
                }
            }
        } catch (IOException | RuntimeException failure) {
            plugin.getLogger().log(Level.SEVERE, copy + " could not be read; using the bundled texts", failure);
        }
        texts = loaded;
    }

    /** Reads a YAML map, flattening nested maps to dotted keys; lists become lines. */
    private static void read(Reader reader, Map<String, String> into) {
        Object root = new Yaml().load(reader);
        if (root instanceof Map<?, ?> map) {
            flatten("", map, into);
        }
    }

    private static void flatten(String prefix, Map<?, ?> map, Map<String, String> into) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                flatten(key + ".", nested, into);
            } else if (value instanceof List<?> list) {
                into.put(key, String.join("\n", list.stream().map(String::valueOf).toList()));
            } else if (value != null) {
                into.put(key, String.valueOf(value).replaceAll("\n+$", ""));
            }
        }
    }

    /** MiniMessage with the passed placeholders taking precedence over the standard tags. */
    static Component parse(String text, Object... placeholders) {
        List<TagResolver> tags = new ArrayList<>();
        for (int i = 0; placeholders != null && i + 1 < placeholders.length; i += 2) {
            String name = String.valueOf(placeholders[i]).toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9_-]+")) {
                continue;
            }
            Object value = placeholders[i + 1];
            tags.add(value instanceof Component c ? Placeholder.component(name, c)
                    : Placeholder.unparsed(name, text(value)));
        }
        MiniMessage mini = MiniMessage.builder()
                .tags(TagResolver.resolver(TagResolver.resolver(tags), TagResolver.standard())).build();
        return mini.deserialize(text);
    }

    private static String text(Object value) {
        if (value instanceof List<?> list) {
            return String.join(", ", list.stream().map(Lang::text).toList());
        }
        if (value instanceof Component c) {
            return PlainTextComponentSerializer.plainText().serialize(c);
        }
        return String.valueOf(value);
    }
}
