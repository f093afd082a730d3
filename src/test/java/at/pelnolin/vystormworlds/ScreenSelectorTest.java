/*
 * Exercises the player-facing world selector and the template visit screen, first through panel
 * commands and then, after vclient nopanels, through chest clicks by slot. worlds() sets up a
 * locked world, a priced world Alex cannot afford and a remembered position in arena. playerData()
 * reads back what was saved when a player quits, so favourites and arrival choices made on screen
 * are also checked on disk. The last test unloads worlds after the screen is drawn and checks that
 * clicks are refused.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The world selector and the visits screen, as a core panel and as the chest menu. */
class ScreenSelectorTest extends ServerTest {

    /** Creates arena (flat), lobby (locked), mine (price 50) and the given void worlds; Alex has been in arena at 3 -60 4. */
    private void worlds(String... more) {
        for (String world : List.of("arena flat", "lobby void", "mine void")) run("/worlds create " + world);
        // The extra void worlds lengthen the list. With four of them, the panel needs a second
        // page.
        for (String world : more) run("/worlds create " + world + " void");
        // A balance of 10 is below mine's price of 50, so the entry cannot be afforded. The tp
        // into arena and back to world leaves arena a last position of 3 -60 4 for the travel
        // button.
        run("tick 60", "/worlds set mine price 50", "/worlds set lobby permission true",
                "join Alex", "vbalance Alex 10", "tp Alex arena 3 -60 4", "tp Alex world 0 64 0");
    }

    /** The plugin data saved for the player (key to value), written when the player quits. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> playerData(String name) throws IOException {
        // Quitting is what writes the data, so the player is offline afterwards. Each playerdata
        // yml is matched by its name field, not by its file name.
        run("quit " + name);
        try (var files = Files.list(server().resolve("world/playerdata"))) {
            for (Path file : files.toList()) {
                Map<String, Object> yml = new Yaml().load(Files.readString(file));
                if (!name.equals(yml.get("name"))) continue;
                Map<String, Object> data = new HashMap<>();
                // The data list holds key/value entries, which are flattened into one map. If a
                // key repeats, its last value wins.
                for (Map<String, Object> e : (List<Map<String, Object>>) yml.get("data")) data.put((String) e.get("key"), e.get("value"));
                return data;
            }
        }
        // Reached when no file carries the name, which fails the test.
        throw new AssertionError("no player data of " + name);
    }

    /** Panel: locks and prices, paging, search, travel to last position and spawn, favourites, arrival, footer buttons. */
    @Test
    void panelSelector() throws IOException {
        worlds("a1", "a2", "a3", "a4");
        // With four extra worlds, the first page ends before mine and shows a next button.
        List<String> out = run("Alex /worlds");
        assertShown(out, "footer button next \"Next page\"\n");
        assertNotShown(out, "item mine");
        // On the next page, mine shows its one-time price. Alex has 10 of the 50 needed, so the
        // travel button is disabled.
        out = run("vpanel Alex press next", "vpanel Alex select worlds-list mine");
        assertShown(out, "badge \"You cannot afford the entry\"");
        assertShown(out, "text \"Price: $50.00 (once)\"");
        assertShown(out, "button travel \"Teleport\" (primary) (disabled)");
        // lobby requires a permission Alex lacks. Since he is not an admin, the footer has no
        // admin button.
        out = run("vpanel Alex set search lob", "vpanel Alex select worlds-list lobby");
        assertShown(out, "badge \"Locked: you lack the permission\"");
        assertNotShown(out, "footer button admin");
        // An empty search clears the filter. travel goes to the stored 3 -60 4, while travel-spawn
        // goes to the world spawn at 8.5 -60 8.5.
        out = run("vpanel Alex set search", "vpanel Alex select worlds-list arena", "vpanel Alex press travel",
                "tick 5", "show Alex location", "tp Alex world 0 64 0", "Alex /worlds",
                "vpanel Alex press travel-spawn", "tick 5", "show Alex location");
        assertShown(out, "Alex at arena 3.0 -60.0 4.0");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        // Marking arena as a favourite and filtering to favourites leaves only arena in the list
        // drawn after the arrival change.
        out = run("Alex /worlds", "vpanel Alex set favorite true", "vpanel Alex tab world-filter favorites",
                "vpanel Alex set arrival spawn");
        assertShown(out, "Added arena to your favorites.");
        assertShown(out, "favorites \"Favorites\" (selected)");
        assertShown(out, "Arrival: world spawn");
        // Only lines from the last arrival message onward are checked, so items drawn on earlier
        // screens cannot satisfy the next two assertions. Players: 1 counts Alex himself in arena.
        String last = String.join("\n", out.subList(out.lastIndexOf("[Alex] Arrival: world spawn"), out.size()));
        assertShown(List.of(last), "item arena \"arena\" — Players: 1 [Favorite]");
        assertNotShown(List.of(last), "item world ");
        // With arrival set to spawn, pressing spawn sends Alex to 8.5 -60 8.5 even though he stood
        // at 1 -60 1. The hub tab opens the main menu. Steve, as op, gets the admin and edit
        // buttons, and edit opens the page of world, where he stands.
        out = run("tp Alex arena 1 -60 1", "Alex /worlds", "vpanel Alex press spawn", "tick 5", "show Alex location",
                "Alex /worlds", "vpanel Alex tab world-filter hub", "tick 1", "join Steve op", "Steve /worlds",
                "vpanel Steve press admin", "tick 1", "Steve /worlds", "vpanel Steve press edit", "tick 1");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[Alex] [menu] Main menu");
        assertShown(out, "[Steve] [panel worlds-admin]");
        assertShown(out, "[Steve] [panel world-settings] World: world");
        // The favourites entry must be arena. The arrival choice only has to be present as a key,
        // whatever its value.
        Map<String, Object> data = playerData("Alex");
        assertEquals("arena", data.get("vystormworlds:world_favorites"));
        assertTrue(data.containsKey("vystormworlds:arrival_spawn"));
    }

    /** Chest: lore with locks and prices, left/right click travel, favourite and filter, arrival, spawn, main menu, admin. */
    @Test
    void chestSelector() throws IOException {
        worlds();
        List<String> out = run("vclient Alex nopanels", "Alex /vmenu worlds", "tick 1", "show Alex open");
        // Six worlds fit in 18 slots: arena, lobby and mine plus the three server worlds. arena is
        // in slot 3, and the lore of slots 4 and 5 carries lobby's lock and mine's price.
        assertShown(out, "Alex open \"Worlds (6)\" (18 slots)");
        assertShown(out, "4: IRON_BARS lobby | Players: 0 | Locked: you lack the permission");
        assertShown(out, "5: GLASS mine | Players: 0 | Price: $50.00 (once) | You cannot afford the entry");
        // A left click on arena travels to the last position and a right click travels to the
        // spawn.
        out = run("click Alex 3 left", "tick 5", "show Alex location", "tp Alex world 0 64 0",
                "Alex /worlds menu", "tick 1", "click Alex 3 right", "tick 5", "show Alex location");
        assertShown(out, "Alex at arena 3.0 -60.0 4.0");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        // Shift-right marks arena as a favourite, slot 12 switches to favourites only and slot 11
        // switches arrival to spawn. The reopened title therefore counts one world, and slot 12
        // now offers to show all worlds again.
        out = run("tp Alex arena 1 -60 1", "Alex /worlds", "tick 1", "click Alex 3 shift-right", "tick 1",
                "click Alex 12", "tick 1", "click Alex 11", "tick 1", "show Alex open");
        assertShown(out, "Added arena to your favorites.");
        assertShown(out, "Arrival: world spawn");
        assertShown(out, "Alex open \"Worlds (1)\"");
        assertShown(out, "11: RED_BED Arrive at: world spawn");
        assertShown(out, "12: NETHER_STAR Show all worlds");
        // Slot 13 travels to the spawn of the current world, and slot 10 opens the main menu.
        out = run("click Alex 13", "tick 5", "show Alex location", "Alex /worlds", "tick 1", "click Alex 10", "tick 1");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[Alex] [menu] Main menu");
        // For the op Steve, slot 14 opens the admin overview and shift-left on a world opens its
        // page. On this chest path the favourites_only key is saved as well.
        out = run("join Steve op", "vclient Steve nopanels", "Steve /worlds", "tick 1", "click Steve 14", "tick 1",
                "show Steve open", "Steve /worlds", "tick 1", "click Steve 3 shift-left", "tick 1", "show Steve open");
        assertShown(out, "Steve open \"World admin (6)");
        assertShown(out, "Steve open \"World: arena\"");
        Map<String, Object> data = playerData("Alex");
        assertEquals("arena", data.get("vystormworlds:world_favorites"));
        assertTrue(data.containsKey("vystormworlds:favorites_only") && data.containsKey("vystormworlds:arrival_spawn"));
    }

    /** Visits: open templates, visit and leave, in the panel (Alex) and the chest (Bob); a closed template is refused. */
    @Test
    void visits() {
        worlds();
        // Template t1 is flat, 60 and locked. Its row shows these as 60 s and Inventory locked.
        run("/worlds template create t1 flat 60 locked", "join Bob", "vclient Bob nopanels");
        List<String> out = run("Alex /worlds", "vpanel Alex press visits", "tick 1");
        assertShown(out, "row t1: t1 | Flat | 60 s | [button visit \"Visit\" (primary)] — Inventory locked");
        // t1 is closed while Alex's visits row is still drawn, so pressing visit is refused and
        // Alex stays where he was.
        out = run("/worlds template close t1", "vpanel Alex press visit", "tick 1", "show Alex location");
        assertShown(out, "No such template, or it is closed.");
        assertShown(out, "Alex at world 0.0 64.0 0.0");
        // After t1 is reopened, the visit puts Alex in vystorm_visit_t1, and tick 40 gives that
        // world time to be ready. While visiting, the selector offers a leave button, which
        // returns him to where he stood before.
        out = run("/worlds template open t1", "Alex /worlds", "vpanel Alex press visits", "tick 1",
                "vpanel Alex press visit", "tick 40", "show Alex location", "Alex /worlds");
        assertShown(out, "Welcome to t1!");
        assertShown(out, "Alex at vystorm_visit_t1 0.5 64.0 0.5");
        assertShown(out, "footer button leave \"Leave visit\"");
        out = run("vpanel Alex press leave", "tick 5", "show Alex location");
        assertShown(out, "Alex at world 0.0 64.0 0.0");
        // In Bob's chest, slot 15 opens the visits menu outside a visit and is the leave door
        // during one. Only the world name of Bob's return spot is matched.
        out = run("Bob /worlds", "tick 1", "click Bob 15", "tick 1", "show Bob open", "click Bob 0", "tick 40",
                "show Bob location", "Bob /worlds", "tick 1", "show Bob open", "click Bob 15", "tick 5", "show Bob location");
        assertShown(out, "Bob open \"Visit a template world\"");
        assertShown(out, "0: GRASS_BLOCK Visit t1 | Terrain: Flat | Time: 60 seconds");
        assertShown(out, "Bob at vystorm_visit_t1 0.5 64.0 0.5");
        assertShown(out, "15: OAK_DOOR Leave visit");
        assertShown(out, "Bob at world ");
    }

    /** Worlds unloaded after the screen was drawn are refused at click time; a search without match shows the empty text. */
    @Test
    void staleWorldsAndEmptySearch() {
        worlds();
        // arena is selected and then unloaded before travel and favourite are pressed. Both are
        // refused, so Alex stays in world and no favourite is added.
        List<String> out = run("Alex /worlds", "vpanel Alex select worlds-list arena", "/worlds unload arena", "tick 5",
                "vpanel Alex press travel", "vpanel Alex set favorite true", "tick 1", "show Alex location");
        assertShown(out, "The world arena no longer exists or was changed meanwhile.");
        assertShown(out, "Alex at world 0.0 64.0 0.0");
        assertNotShown(out, "Added arena");
        // A search that matches nothing shows the empty-list text.
        out = run("vpanel Alex set search zzz");
        assertShown(out, "(empty) No worlds to show.");
        // With arena already unloaded, slot 3 holds lobby when the chest is drawn. lobby is
        // unloaded before the click, so the click is refused as stale.
        out = run("vclient Alex nopanels", "Alex /worlds", "tick 1", "/worlds unload lobby", "tick 5",
                "click Alex 3", "tick 5", "show Alex location");
        assertShown(out, "The world lobby no longer exists or was changed meanwhile.");
        assertShown(out, "Alex at world 0.0 64.0 0.0");
    }
}
