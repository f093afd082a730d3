/*
 * Checks player travel commands under /worlds: by world name, tp to the last spot or to send
 * others, spawn, arrival preferences and favorites. Each test starts with Steve as op, Alex, and
 * two created worlds, arena (flat) and sky (void). Positions are read from host "show" lines, and
 * what the plugin keeps with a player is read by saved() from the player data files written when
 * the player quits. After saved() a test that goes on must run "join" again, and later checks then
 * also prove that the preference survived the rejoin.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Player travel through /worlds: by name, tp, sending others, spawn, arrival preferences and favorites. */
class TravelTest extends ServerTest {
    @BeforeEach
    void worlds() {
        // Each create is followed by 60 ticks before the next action, giving each world time to be
        // ready.
        run("join Steve op", "join Alex", "/worlds create arena flat", "tick 60", "/worlds create sky void", "tick 60");
    }

    /** Lets the player quit and returns the plugin's persistent data saved with them (key without namespace to value). */
    @SuppressWarnings("unchecked")
    Map<String, Object> saved(String player) throws IOException {
        // Quitting writes the player's data file, which is what the rest of this method reads.
        run("quit " + player);
        Map<String, Object> values = new HashMap<>();
        // All player data files are scanned and matched by the name field, as the files are not
        // looked up by player.
        try (Stream<Path> files = Files.list(server().resolve("world/playerdata"))) {
            for (Path file : files.toList()) {
                Map<String, Object> yaml = new Yaml().load(Files.readString(file));
                // Keys lose the vystormworlds: prefix, so tests ask for e.g. last/arena.
                if (player.equals(yaml.get("name")))
                    for (Map<String, Object> entry : (List<Map<String, Object>>) yaml.get("data"))
                        values.put(((String) entry.get("key")).replace("vystormworlds:", ""), entry.get("value"));
            }
        }
        return values;
    }

    /** `/worlds <world>` takes a player to the spawn of each world, with title and action bar. */
    @Test
    void travelByName() {
        // arena's spawn is 8.5 -60 8.5 and sky's is 0.5 64 0.5; both checks below expect the
        // action bar right before the show line.
        List<String> out = run("Alex /worlds arena", "tick 20", "show Alex location", "Alex /worlds sky", "tick 20", "show Alex location");
        assertShown(out, "[Alex title] arena");
        assertShown(out, "[Alex actionbar] Teleported to arena\n[show] Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[Alex actionbar] Teleported to sky\n[show] Alex at sky 0.5 64.0 0.5");
    }

    /** `/worlds tp <world>` returns a player to where they left each world, remembered in their data. */
    @Test
    void tpReturnsToLastPosition() throws IOException {
        // Alex leaves arena at 20 -60 20 and sky at 1 64 1 and is then expected back at exactly
        // those spots.
        List<String> out = run("Alex /worlds tp arena", "tick 20", "tp Alex arena 20 -60 20", "Alex /worlds tp sky", "tick 20",
                "tp Alex sky 1 64 1", "Alex /worlds tp world", "tick 20", "Alex /worlds tp arena", "tick 20", "show Alex location",
                "Alex /worlds tp sky", "tick 20", "show Alex location");
        assertShown(out, "[show] Alex at arena 20.0 -60.0 20.0");
        assertShown(out, "[show] Alex at sky 1.0 64.0 1.0");
        // The remembered spot is a semicolon-separated string with the coordinates at two
        // decimals.
        assertEquals("20.00;-60.00;20.00;0.0;0.0;", saved("Alex").get("last/arena"));
    }

    /** `/worlds tp <world> <player>` lets an admin send another player to each world, audited. */
    @Test
    void tpSendsPlayer() throws IOException {
        List<String> out = run("Steve /worlds tp arena Alex", "tick 20", "show Alex location", "/worlds tp sky Steve", "tick 20",
                "show Steve location");
        assertShown(out, "[Steve] Sent Alex to arena.");
        assertShown(out, "[show] Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[console] Sent Steve to sky.");
        assertShown(out, "[show] Steve at sky 0.5 64.0 0.5");
        // Only the first log file is read, since all these entries fall in one month's log.
        try (Stream<Path> logs = Files.list(server().resolve("plugins/VystormWorlds/log"))) {
            String log = Files.readString(logs.findFirst().orElseThrow());
            assertShown(List.of(log), "arena DONE /worlds tp arena Alex");
            // Console actions are logged with CONSOLE as the actor.
            assertShown(List.of(log), "CONSOLE sky DONE /worlds tp sky Steve");
        }
    }

    /** Travel mistakes: unknown, hidden or unloaded worlds, offline players and a non-admin sending someone. */
    @Test
    void travelMistakes() {
        // Only sky is hidden and arena unloaded; as op, Steve can still reach sky at the end.
        List<String> out = run("/worlds set sky hidden true", "/worlds unload arena", "Alex /worlds nope", "Alex /worlds tp nope",
                "Alex /worlds sky", "Alex /worlds tp sky", "Alex /worlds tp arena", "Alex /worlds tp sky Steve",
                "Steve /worlds tp sky Nobody", "Steve /worlds tp arena Alex", "/worlds tp sky", "tick 20", "show Alex location",
                "show Steve location", "Steve /worlds tp sky", "tick 20", "show Steve location");
        assertShown(out, "[Alex] Worlds - commands:");
        assertShown(out, "[Alex] Unknown world: nope");
        assertShown(out, "[Alex] Unknown world: sky");
        assertShown(out, "[Alex] The world arena is not loaded.");
        assertShown(out, "[Alex] You do not have permission to do that.");
        assertShown(out, "[Steve] Player Nobody is not online.");
        assertShown(out, "[Steve] The world arena is not loaded.");
        assertShown(out, "[console] Only players can use this.");
        // None of the refused commands moved Alex or Steve out of the main world.
        assertShown(out, "[show] Alex at world ");
        assertShown(out, "[show] Steve at world ");
        assertShown(out, "[show] Steve at sky 0.5 64.0 0.5");
    }

    /** `/worlds spawn` takes the player to the spawn of the world they are in; the console is refused. */
    @Test
    void spawn() {
        List<String> out = run("tp Alex arena 30 -60 30", "Alex /worlds spawn", "tick 20", "show Alex location",
                "tp Alex sky 2 64 2", "Alex /worlds spawn", "tick 20", "show Alex location", "/worlds spawn");
        assertShown(out, "[show] Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[show] Alex at sky 0.5 64.0 0.5");
        // The console is refused with a different wording than in the tp case.
        assertShown(out, "[console] Only players can use this command.");
    }

    /** `/worlds arrival spawn` makes travel land at the spawn, kept over a rejoin; `last` returns to the left spot. */
    @Test
    void arrivalPreference() throws IOException {
        List<String> out = run("tp Alex arena 20 -60 20", "Alex /worlds sky", "tick 20", "Alex /worlds arrival spawn",
                "Alex /worlds arrival sometimes");
        assertShown(out, "[Alex] Arrival: world spawn");
        assertShown(out, "[Alex] Usage: /worlds arrival spawn|last or /worlds arrival title on|off");
        // The spawn preference is saved as 1, and it is checked again after the rejoin that
        // follows.
        assertEquals(1, saved("Alex").get("arrival_spawn"));
        out = run("join Alex", "Alex /worlds arena", "tick 20", "show Alex location", "tp Alex arena 20 -60 20", "Alex /worlds sky",
                "tick 20", "Alex /worlds arrival last", "Alex /worlds arena", "tick 20", "show Alex location");
        assertShown(out, "[show] Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[Alex] Arrival: last position");
        assertShown(out, "[show] Alex at arena 20.0 -60.0 20.0");
        // Switching back to last removes the key instead of saving a zero.
        assertFalse(saved("Alex").containsKey("arrival_spawn"));
    }

    /** `/worlds arrival title off` hides the arrival title, also after a rejoin; `on` shows it again. */
    @Test
    void arrivalTitle() throws IOException {
        List<String> out = run("Alex /worlds arrival title off", "Alex /worlds arena", "tick 20");
        assertShown(out, "[Alex] Arrival title: off");
        assertShown(out, "[Alex actionbar] Teleported to arena");
        assertEquals(1, saved("Alex").get("hide_arrival_title"));
        out = run("join Alex", "Alex /worlds sky", "tick 20", "Alex /worlds arrival title on", "Alex /worlds arena", "tick 20");
        assertShown(out, "[Alex actionbar] Teleported to sky");
        assertShown(out, "[Alex] Arrival title: on\n[Alex title] arena");
        // Exactly one title shows: the arrival at sky stays silent while titles are off, and arena
        // shows one once they are back on.
        assertEquals(1, out.stream().filter(l -> l.startsWith("[Alex title]")).count());
        assertNull(saved("Alex").get("hide_arrival_title"));
    }

    /** `/worlds favorite [world]` toggles favorites kept with the player; `/worlds favorites` shows only those. */
    @Test
    void favorites() throws IOException {
        run("/worlds set sky hidden true");
        // With no world named, the player's current world is toggled; naming the same world twice
        // adds then removes it, and two names give a usage line.
        List<String> out = run("Alex /worlds favorite", "Alex /worlds favorite arena", "Alex /worlds favorite world_nether",
                "Alex /worlds favorite world_nether", "Alex /worlds favorite sky", "Alex /worlds favorite arena sky",
                "Alex /worlds favorites");
        assertShown(out, "[Alex] Added world to your favorites.\n[Alex] Added arena to your favorites.");
        assertShown(out, "[Alex] Added world_nether to your favorites.\n[Alex] Removed world_nether from your favorites.");
        assertShown(out, "[Alex] Unknown world: sky");
        assertShown(out, "[Alex] Usage: /worlds favorite [WORLD]");
        // /worlds favorites opens the panel with the Favorites tab selected, listing arena but not
        // the removed nether.
        assertShown(out, "tabs world-filter: all \"All\" | favorites \"Favorites\" (selected)");
        assertShown(out, "item arena \"arena\"");
        assertNotShown(out, "item world_nether");
        Map<String, Object> data = saved("Alex");
        // Favorites are saved as one newline-separated string, here arena before world.
        assertEquals("arena\nworld", data.get("world_favorites"));
        assertEquals(1, data.get("favorites_only"));
    }
}
