/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): the language registry. */
package Vystorm.vystorm_core.lang;

import Vystorm.vystorm_core.CoreApi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Keeps one {@link Lang} per plugin and resolves {@link Lang#ref} tokens. */
public final class LangService {
    private final Map<String, Lang> langs = new ConcurrentHashMap<>();

    /** Loads the plugin's language file and returns its Lang (a new one on every call). */
    public Lang register(Plugin plugin) {
        Lang lang = new Lang(plugin);
        langs.put(id(plugin), lang);
        return lang;
    }

    /** The registered Lang of the plugin, or null. */
    public Lang of(Plugin plugin) {
        return langs.get(id(plugin));
    }

    /** A ref token as plain text for the viewer; raw text (or an unknown plugin's token) comes back as it is. */
    public static String resolve(String refOrText, CommandSender viewer) {
        if (refOrText == null || !refOrText.startsWith(Lang.REF) || refOrText.indexOf('/') < 0) {
            return refOrText;
        }
        int slash = refOrText.indexOf('/');
        String id = refOrText.substring(Lang.REF.length(), slash);
        String key = refOrText.substring(slash + 1);
        Lang lang = CoreApi.api().map(api -> api.lang().langs.get(id)).orElse(null);
        return lang == null ? key : lang.plain(viewer, key);
    }

    static String id(Plugin plugin) {
        return plugin.getName().toLowerCase(Locale.ROOT);
    }
}
