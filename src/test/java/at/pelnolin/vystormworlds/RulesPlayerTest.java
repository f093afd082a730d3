/* Player rules on arrival, death and hunger: inventory groups, game mode, flight, respawn world, hunger and natural spawns. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class RulesPlayerTest extends RulesTest {
    /** Entering a world of another group swaps the separated parts, each group saved under groups/<uuid>/<group>.yml. */
    @Test
    void groupsSwapSeparatedParts() throws IOException {
        flat("arena");
        run("join Steve", "/worlds set arena group pvp");
        config("groups.separate", "inventory,hunger");
        Player steve = player("Steve");
        steve.getInventory().setItem(0, new ItemStack(Material.EMERALD, 3));
        List<String> out = run("hunger Steve 5", "Steve /worlds tp arena", "tick 20", "show Steve inventory");
        assertShown(out, "[Steve] First visit in this group: you start fresh here.");
        assertShown(out, "[Steve actionbar] Group: pvp");
        assertNotShown(out, "EMERALD");
        assertEquals(20, steve.getFoodLevel());
        steve.getInventory().setItem(0, new ItemStack(Material.PAPER, 2));
        out = run("Steve /worlds tp world", "tick 20", "show Steve inventory");
        assertShown(out, "[Steve actionbar] Group: default");
        assertShown(out, "0: EMERALD x3");
        assertEquals(5, steve.getFoodLevel());
        Path groups = data().resolve("groups/" + steve.getUniqueId());
        assertTrue(Files.readString(groups.resolve("pvp.yml")).contains("parts:\n- inventory\n- hunger"));
        assertShown(run("Steve /worlds tp arena", "tick 20", "show Steve inventory"), "0: PAPER x2");
        assertTrue(Files.isRegularFile(groups.resolve("default.yml")));
    }

    /** A group file of a newer format refuses the switch and sends the player back; an unreadable one is set aside; unknown parts are ignored. */
    @Test
    void newerOrBrokenGroupFiles() throws IOException {
        flat("arena");
        run("join Steve", "/worlds set arena group pvp");
        config("groups.separate", "inventory,bogus");
        Player steve = player("Steve");
        Path groups = data().resolve("groups/" + steve.getUniqueId());
        run("Steve /worlds tp arena", "tick 20");
        steve.getInventory().setItem(0, new ItemStack(Material.PAPER, 2));
        run("Steve /worlds tp world", "tick 20");
        Files.writeString(groups.resolve("pvp.yml"), "format: 2\ngroup: pvp\n");
        assertShown(host.exec("tp Steve arena 3 -60 3"), "[Steve] Switching your group failed; your inventory was not changed.");
        assertEquals("world", steve.getWorld().getName());
        Files.writeString(groups.resolve("pvp.yml"), "broken: [");
        assertShown(host.exec("tp Steve arena 3 -60 3"), "[Steve] Your saved state for group pvp was unreadable; you start fresh in it.");
        assertNotShown(run("show Steve inventory"), "PAPER");
        try (var files = Files.list(groups)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("pvp.yml.broken-")));
        }
    }

    /** A world's game-mode is forced on arrival and the previous mode comes back on leaving, except for bypass holders. */
    @Test
    void gameModeForcedAndRestored() {
        flat("arena");
        run("join Alex", "/worlds set arena game-mode creative", "tp Alex arena 3 -60 3");
        assertEquals(GameMode.CREATIVE, player("Alex").getGameMode());
        run("tp Alex world 0 64 0");
        assertEquals(GameMode.SURVIVAL, player("Alex").getGameMode());
        List<String> out = run("grant Alex vystormworlds.bypass.gamemode", "tp Alex arena 3 -60 3", "/worlds set arena game-mode banana");
        assertEquals(GameMode.SURVIVAL, player("Alex").getGameMode());
        assertShown(out, "Invalid value for game-mode: banana");
    }

    /** fly grants flight in survival and takes back only the flight it granted. */
    @Test
    void flightGrantedAndTakenBack() {
        flat("arena");
        run("join Alex", "join Bob", "/worlds set arena fly true", "tp Alex arena 3 -60 3");
        assertTrue(player("Alex").getAllowFlight());
        run("tp Alex world 0 64 0");
        assertFalse(player("Alex").getAllowFlight());
        player("Bob").setAllowFlight(true);
        run("tp Bob arena 3 -60 3", "tp Bob world 0 64 0", "tp Alex arena 3 -60 3", "/worlds set arena fly false");
        assertTrue(player("Bob").getAllowFlight());
        assertFalse(player("Alex").getAllowFlight());
    }

    /** A game mode change re-applies the world's flight a tick later. */
    @Test
    void flightReappliedAfterGameModeChange() {
        flat("arena");
        List<String> out = run("join Alex", "/worlds set arena fly true", "tp Alex arena 3 -60 3", "gamemode Alex creative",
                "gamemode Alex survival", "show Alex flight");
        assertShown(out, "game mode of Alex is SURVIVAL");
        assertShown(out, "Alex flight not allowed");
        assertShown(run("tick", "show Alex flight"), "Alex flight allowed");
    }

    /** Respawns go to the respawn-world or the family's root world at a safe spot; same-world off or an unloaded target leave them alone. */
    @Test
    void respawnWorld() {
        run("/worlds create lobby flat with-nether", "/worlds create arena flat", "tick 100", "join Alex",
                "/worlds set arena respawn-world lobby");
        Bukkit.getWorld("lobby").getBlockAt(8, -60, 8).setType(Material.LAVA);
        List<String> out = run("tp Alex arena 3 -60 3", "die Alex", "respawn Alex",
                "tp Alex lobby_nether 5 10 5", "die Alex", "respawn Alex");
        assertShown(out, "Alex respawned at lobby 7.5 -60.0 7.5");
        assertNotShown(out, "respawned at lobby_nether");
        config("respawn.same-world", "false");
        out = run("tp Alex lobby_nether 5 10 5", "die Alex", "respawn Alex", "/worlds unload lobby", "tp Alex arena 3 -60 3",
                "die Alex", "respawn Alex");
        assertNotShown(out, "respawned at lobby");
        assertEquals("world", player("Alex").getWorld().getName());
    }

    /** Bed and anchor respawns are left alone, even in a world with a respawn-world. */
    @Test
    void bedAndAnchorRespawnsLeftAlone() {
        flat("lobby", "arena");
        List<String> out = run("join Alex", "/worlds set arena respawn-world lobby", "tp Alex arena 3 -60 3", "die Alex",
                "respawn Alex bed", "die Alex", "respawn Alex anchor");
        assertEquals(2, out.stream().filter(l -> l.endsWith("Alex respawned at arena 3.0 -60.0 3.0")).count());
    }

    /** hunger false stops food loss but not eating; monsters and animals false stop only natural spawns of their kinds. */
    @Test
    void hungerAndNaturalSpawns() {
        flat("arena");
        List<String> out = run("join Alex", "/worlds set arena hunger false", "/worlds set arena monsters false",
                "/worlds set arena animals false", "hunger Alex 10", "tp Alex arena 3 -60 3", "hunger Alex 3", "hunger Alex 15",
                "creature arena enemy NATURAL", "creature arena enemy SPAWNER", "creature arena water PATROL",
                "creature arena ambient NATURAL", "creature world animal NATURAL", "/worlds set arena hunger nope", "/worlds info arena");
        assertShown(out, "food of Alex is 10");
        assertShown(out, "food of Alex change cancelled, stays 10");
        assertShown(out, "food of Alex is 15");
        assertShown(out, "enemy spawn (NATURAL) in arena cancelled");
        assertShown(out, "enemy spawn (SPAWNER) in arena allowed");
        assertShown(out, "water spawn (PATROL) in arena cancelled");
        assertShown(out, "ambient spawn (NATURAL) in arena cancelled");
        assertShown(out, "animal spawn (NATURAL) in world allowed");
        assertShown(out, "Invalid value for hunger: nope");
        assertShown(out, "entities: 2,");
    }
}
