/*
 * Keeps each player's favorite worlds in the player's persistent data as lowercase world names
 * joined by newlines, plus a separate flag key for showing only favorites. read parses the stored
 * text and toggle rewrites it, so the stored string is always the sorted set read produced.
 * arrange then orders and filters a world list using that set.
 */
package at.pelnolin.vystormworlds;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/** Per-player favorite worlds, stored in the player's persistent data. */
final class WorldFavorites {
    private final NamespacedKey key;
    private final NamespacedKey filter;

    WorldFavorites(FullMode plugin) {
        key = new NamespacedKey(plugin.owner(), "world_favorites");
        filter = new NamespacedKey(plugin.owner(), "favorites_only");
    }

    boolean filtered(Player player) {
        // Only the flag key's presence matters; the stored byte is never read.
        return player.getPersistentDataContainer().has(filter, PersistentDataType.BYTE);
    }

    void filtered(Player player, boolean value) {
        if (value) player.getPersistentDataContainer().set(
                filter, PersistentDataType.BYTE, (byte) 1);
        else player.getPersistentDataContainer().remove(filter);
    }

    Set<String> read(Player player) {
        Set<String> names = new TreeSet<>();
        String stored = player.getPersistentDataContainer()
                .get(key, PersistentDataType.STRING);
        if (stored == null) return names;
        // Invalid names are dropped silently, and the TreeSet removes duplicates and keeps names
        // sorted, so the next toggle writes back a cleaned list.
        for (String name : stored.split("\n")) {
            if (WorldSettings.validName(name)) names.add(name.toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /** @return {@code true} when the world is now favorited. */
    boolean toggle(Player player, String world) {
        if (!WorldSettings.validName(world)) throw new IllegalArgumentException(
                "Invalid world name");
        Set<String> names = read(player);
        String name = world.toLowerCase(Locale.ROOT);
        // A name already present is removed instead, so calling twice restores the original set.
        boolean added = names.add(name);
        if (!added) names.remove(name);
        // An empty set deletes the key, so an absent key always means no favorites.
        if (names.isEmpty()) {
            player.getPersistentDataContainer().remove(key);
        } else {
            player.getPersistentDataContainer().set(
                    key, PersistentDataType.STRING, String.join("\n", names));
        }
        return added;
    }

    /** Favorites first, then server worlds, then by name. */
    static List<WorldSettings> arrange(List<WorldSettings> visible,
                                       Set<String> favorites, boolean onlyFavorites) {
        // false sorts before true, so negated keys put favorites first, then server worlds, then
        // names; for example favorite "b", server world "a" and plain "c" come out as b, a, c.
        return visible.stream()
                .filter(w -> !onlyFavorites || contains(favorites, w.name))
                .sorted(Comparator
                        .comparing((WorldSettings w) -> !contains(favorites, w.name))
                        .thenComparing(w -> !w.serverWorld)
                        .thenComparing(w -> w.name))
                .toList();
    }

    /**
     * The set is expected to hold lowercase names, as read produces.
     */
    static boolean contains(Set<String> favorites, String name) {
        return favorites.contains(name.toLowerCase(Locale.ROOT));
    }
}
