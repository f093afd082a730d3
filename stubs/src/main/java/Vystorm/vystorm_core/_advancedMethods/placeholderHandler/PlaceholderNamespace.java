/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): one placeholder namespace. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** The values and rankings of one namespace (e.g. {@code worlds:world}, {@code worlds:explored}). */
public final class PlaceholderNamespace {
    final Plugin owner;
    final String name;
    final Map<String, PlaceholderValue> values = new ConcurrentHashMap<>();
    final Map<String, Ranking> rankings = new ConcurrentHashMap<>();

    record Ranking(RankingInfo info, RankingSource source) { }

    PlaceholderNamespace(Plugin owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    /** Adds or replaces the value under its key. */
    public void add(PlaceholderValue value) {
        values.put(value.key, value);
    }

    /** Adds or replaces a ranking; the source is asked for its rows on every request. */
    public void ranking(String key, RankingInfo info, RankingSource source) {
        rankings.put(key, new Ranking(info, source));
    }

    public void removeRanking(String key) {
        rankings.remove(key);
    }
}
