/*
 * Publishes text values about managed worlds under the worlds namespace of the core's placeholder
 * registry, and can also attach an explored-worlds ranking. register creates the namespace and
 * adds one entry per key. Each entry is a lambda that queries the Source when it resolves, so
 * current state is read on every request and nothing is cached here. A feature that is switched
 * off keeps its key and resolves to the empty string. rankings wraps the call into WorldsRankings
 * so that a runtime or linkage failure leaves the registered entries in place.
 */
package at.pelnolin.vystormworlds;

import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderInterface;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderNamespace;
import Vystorm.vystorm_core._advancedMethods.placeholderHandler.PlaceholderValue;
import Vystorm.vystorm_core.lang.Lang;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The {@code worlds} placeholder source. The state it reports is read through {@link Source},
 * so this only holds the keys and how each value is derived.
 */
final class WorldsPlaceholders {

    /** The placeholder namespace. */
    static final String NAMESPACE = "worlds";
    /**
     * These are the same ten keys that register adds, in the same order, so a key added in one
     * place should be added in the other.
     */
    static final List<String> KEYS = List.of(
            "world", "world_name", "world_group", "world_kind",
            "world_players", "world_limit", "world_next_reset",
            "worlds_count", "worlds_loaded", "in_visit");

    /** Format of a world's next reset time. */
    private static final DateTimeFormatter RESET =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** The per-world answers the placeholders read. */
    interface Source {
        /**
         * register treats a null result as an unmanaged world and falls back to the live Bukkit
         * world.
         */
        WorldSettings settings(World world);

        String group(World world);

        boolean groupsOn();

        boolean resetsOn();

        boolean templatesOn();

        boolean entryRulesOn();

        /**
         * The name passed in is the one from the world's settings. A null result resolves to the
         * empty string.
         */
        ZonedDateTime nextReset(String name);

        Collection<WorldSettings> all();

        /**
         * register treats null as not loaded. The same call decides both world_players with a name
         * argument and the worlds_loaded count.
         */
        World loaded(String name);

        boolean inVisit(Player player);

        /** A world's display name, plain. */
        default String title(WorldSettings settings) {
            // Delegates to Menus.plain; an implementation may override it.
            return Menus.plain(settings);
        }
    }

    /**
     * Only static members are held, so the class is never instantiated.
     */
    private WorldsPlaceholders() {
    }

    /** Register the source. Values resolve per player against the source's live state. */
    static PlaceholderNamespace register(PlaceholderInterface placeholders, Plugin owner, Lang lang, Source s) {
        // Entries are added to the namespace the registry returns for this owner and name.
        PlaceholderNamespace ns = placeholders.register(owner, NAMESPACE);

        // %world% — the title of the world you stand in. Falls back to the real world's name when
        // this isn't a managed world.
        add(ns, lang, "world", PlaceholderValue.player("world", p -> {
            WorldSettings w = s.settings(p.getWorld());
            // An unmanaged world shows its raw Bukkit name, so this value is never empty for a
            // player.
            return w == null ? p.getWorld().getName() : s.title(w);
        }));

        // %world_name% — the raw Bukkit name, whether or not it is managed.
        add(ns, lang, "world_name", PlaceholderValue.player("world_name", p -> p.getWorld().getName()));

        // %world_group% — empty when groups are off.
        add(ns, lang, "world_group", PlaceholderValue.player("world_group",
                p -> !s.groupsOn() ? "" : s.group(p.getWorld())));

        // %world_kind% — this world's actual kind: overworld / nether / end.
        add(ns, lang, "world_kind", PlaceholderValue.player("world_kind", p -> {
            WorldSettings w = s.settings(p.getWorld());
            // Unmanaged worlds derive their kind from the Bukkit environment. Managed worlds
            // report the kind stored in their settings.
            return w == null ? WorldKind.of(p.getWorld().getEnvironment()).id() : w.kind.id();
        }));

        // %world_players% — players here now; pass a name to read another loaded world, which is
        // empty when that world is not loaded.
        add(ns, lang, "world_players", PlaceholderValue.of("world_players", c -> {
            // The first argument after the key is an optional world name. A missing or blank
            // argument means the player's own world.
            String name = c.rest(0);
            if (name == null || name.isBlank()) {
                Player p = c.player();
                // A context with no player resolves to null here, while an unknown world name
                // resolves to "".
                return p == null ? null : p.getWorld().getPlayers().size();
            }
            World world = s.loaded(name);
            // For example, if "arena" is loaded with three players, the result is 3. If it is not
            // loaded, the result is "".
            return world == null ? "" : world.getPlayers().size();
        }).arguments("[world]"));

        // %world_limit% — 0 when the world isn't managed. Empty when entry rules are off.
        add(ns, lang, "world_limit", PlaceholderValue.player("world_limit", p -> {
            // The switch is checked before the lookup, so a managed world still shows "" while
            // entry rules are off.
            if (!s.entryRulesOn()) {
                return "";
            }
            WorldSettings w = s.settings(p.getWorld());
            return w == null ? 0 : w.playerLimit;
        }));

        // %world_next_reset% — yyyy-MM-dd HH:mm. Empty when resets are off.
        add(ns, lang, "world_next_reset", PlaceholderValue.player("world_next_reset", p -> {
            if (!s.resetsOn()) {
                return "";
            }
            WorldSettings w = s.settings(p.getWorld());
            // An unmanaged world never queries the reset schedule.
            ZonedDateTime next = w == null ? null : s.nextReset(w.name);
            // The value is formatted in the zone the Source returned, with minutes precision and
            // no zone shown.
            return next == null ? "" : RESET.format(next);
        }));

        // %worlds_count% — all managed worlds.
        add(ns, lang, "worlds_count", PlaceholderValue.global("worlds_count", () -> s.all().size()));

        // %worlds_loaded% — managed worlds that are loaded right now.
        add(ns, lang, "worlds_loaded", PlaceholderValue.global("worlds_loaded", () ->
                s.all().stream().filter(w -> s.loaded(w.name) != null).count()));

        // %in_visit% — is this player in a visit? Empty when templates are off.
        add(ns, lang, "in_visit", PlaceholderValue.player("in_visit",
                p -> !s.templatesOn() ? "" : s.inVisit(p)));
        // The namespace is returned so the caller can hold or extend it.
        return ns;
    }

    /**
     * Offers the explored ranking when the core supports rankings and exploration data is
     * available. A failure is logged and leaves the placeholders working.
     */
    static void rankings(PlaceholderInterface placeholders, Plugin owner, boolean coreHasRankings,
                         boolean on, ExploredWorlds explored, Lang lang, Logger log) {
        // With any of these missing, nothing is registered and nothing is logged.
        if (!coreHasRankings || placeholders == null || explored == null) {
            return;
        }
        try {
            // Without a Lang, the ranking's label and description fall back to the raw lookup
            // keys.
            WorldsRankings.apply(owner, placeholders, on, explored, key -> lang == null ? key : lang.ref(key));
        } catch (RuntimeException | LinkageError refused) {
            // The ranking is not offered; everything else continues.
            if (log != null) {
                // Only the exception's text is logged, not its stack trace.
                log.warning("Rankings not offered: " + refused);
            }
        }
    }

    /** Adds the entry, with a description when Lang is present. */
    private static void add(PlaceholderNamespace ns, Lang lang, String descriptionKey, PlaceholderValue value) {
        // For example, the key world_kind looks up "placeholder.world_kind". Without a Lang, the
        // entry is added with no description.
        ns.add(lang == null ? value : value.description(lang.ref("placeholder." + descriptionKey)));
    }
}
