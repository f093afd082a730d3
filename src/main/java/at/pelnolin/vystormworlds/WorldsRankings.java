/*
 * Adds or removes the explored ranking in the worlds namespace. When on, it registers the
 * namespace and attaches a label, a description and a row supplier that pulls the top n entries
 * from ExploredWorlds on each request. When off, it removes the ranking only from a namespace that
 * already exists.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingInfo;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.RankingSource;

import java.util.List;
import java.util.function.UnaryOperator;

import org.bukkit.plugin.Plugin;

/**
 * The explored-worlds ranking, offered through the core's placeholder rankings.
 */
final class WorldsRankings {

    /** The ranking's key. */
    static final String EXPLORED = "explored";

    private WorldsRankings() {
    }

    /** Register the ranking against the {@code worlds} namespace. Switching it off unregisters it. */
    static void apply(Plugin owner, PlaceholderInterface registry, boolean on,
                      ExploredWorlds explored, UnaryOperator<String> ref) {
        // The off path looks the namespace up instead of registering it, so it never creates a
        // namespace just to remove something from it.
        if (!on) {
            registry.namespace(WorldsPlaceholders.NAMESPACE)
                    .ifPresent(ns -> ns.removeRanking(EXPLORED));
            return;
        }
        // The supplier keeps a reference to explored, so rows are rebuilt each time the core
        // requests n of them.
        registry.register(owner, WorldsPlaceholders.NAMESPACE).ranking(EXPLORED,
                RankingInfo.of(ref.apply("rankings.explored.label"),
                        ref.apply("rankings.explored.description")),
                n -> rows(explored, n));
    }

    private static List<RankingSource.Row> rows(ExploredWorlds explored, int n) {
        // Each entry's key becomes the row key, alongside the value's name and count, and the
        // order from top(n) is preserved.
        return explored.top(n).stream()
                .map(e -> new RankingSource.Row(e.getKey(), e.getValue().name, e.getValue().count()))
                .toList();
    }
}
