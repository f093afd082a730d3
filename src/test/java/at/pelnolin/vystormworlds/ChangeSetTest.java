/*
 * Covers /worlds set, link and setspawn, and the audit log those commands write. Results are
 * checked in three places: the reply lines, the loaded Bukkit World, and the text of worlds.yml or
 * the month's log read from the plugin folder. Each test first creates a flat arena and a default
 * beta with Steve online as operator.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** `/worlds set`, `/worlds link`, `/worlds setspawn` and the audit log they write. */
class ChangeSetTest extends ServerTest {
    /**
     * A missing file reads as "", so comparing snapshots, and reading a log before anything was
     * audited, never throws.
     */
    String file(String name) throws IOException {
        Path path = server().resolve("plugins/VystormWorlds").resolve(name);
        return Files.exists(path) ? Files.readString(path) : "";
    }

    /**
     * YearMonth.now() prints in ISO yyyy-MM form, which names the month's log file under log/.
     */
    String auditLog() throws IOException {
        return file("log/" + YearMonth.now() + ".log");
    }

    void createArenaAndBeta() {
        run("tick 2", "join Steve op", "/worlds create arena flat", "/worlds create beta", "tick 40");
    }

    /** Each kind of property is stored in worlds.yml and applied to the loaded world at once. */
    @Test
    void setAppliesToLoadedWorld() throws IOException {
        createArenaAndBeta();
        // Alex stands in arena before the change, so the game-mode setting must reach a player who
        // is already inside.
        run("join Alex", "tp Alex arena 3 -60 3", "tick 2");
        // "off" and "no" are both accepted for pvp and stored as false, as the reply for beta
        // shows.
        List<String> out = run("/worlds set arena game-mode creative", "/worlds set arena display-name Arena of Doom", "/worlds set arena pvp off",
                "/worlds set beta pvp no", "/worlds set arena difficulty hard", "/worlds set arena border 500",
                "/worlds set arena border-center 10 20", "/worlds set arena time-lock noon",
                "/worlds set arena weather-lock thunder", "/worlds set arena respawn-world beta",
                "/worlds set beta reset daily 04:00", "/worlds set arena icon diamond_pickaxe", "tick 5", "show Alex gamemode");
        assertShown(out, "[show] Alex game mode CREATIVE");
        assertShown(out, "[console] Set icon of arena to diamond_pickaxe.");
        assertShown(out, "[console] Set display-name of arena to Arena of Doom.");
        assertShown(out, "[console] Set pvp of beta to false.");
        assertShown(out, "[console] Set border of arena to 500.");
        assertShown(out, "[console] Set reset of beta to daily 04:00.");
        World arena = Bukkit.getWorld("arena");
        assertFalse(arena.getPVP() || Bukkit.getWorld("beta").getPVP());
        assertEquals(Difficulty.HARD, arena.getDifficulty());
        assertEquals(500, arena.getWorldBorder().getSize());
        assertEquals(10, arena.getWorldBorder().getCenter().getX());
        assertEquals(20, arena.getWorldBorder().getCenter().getZ());
        // The noon lock sets the time to 6000 ticks. Each lock turns off its game rule
        // (ADVANCE_TIME, ADVANCE_WEATHER), so the time stays put and the thunder persists.
        assertEquals(6000, arena.getTime());
        assertFalse(arena.getGameRuleValue(GameRule.ADVANCE_TIME) || arena.getGameRuleValue(GameRule.ADVANCE_WEATHER));
        assertTrue(arena.isThundering());
        String registry = file("worlds.yml");
        // The stored text shows the key each setting is saved under; the reset is saved under
        // schedule.
        for (String line : List.of("display-name: Arena of Doom", "difficulty: hard", "respawn-world: beta", "schedule: daily 04:00")) {
            assertShown(List.of(registry), line);
        }
    }

    /** Unknown keys, bad values, fixed keys and unknown worlds are refused and change nothing. */
    @Test
    void setRefusals() throws IOException {
        createArenaAndBeta();
        String before = file("worlds.yml");
        // The refusals are an unknown key, a non-boolean pvp, a border of 5 (500 was accepted
        // earlier), the fixed seed, an unknown target world, an unknown respawn world, arena
        // linked as its own nether, a "sky" link kind, and a reset on the main world.
        List<String> out = run("/worlds set arena colour red", "/worlds set arena pvp maybe",
                "/worlds set arena border 5", "/worlds set arena seed 5", "/worlds set nope pvp off",
                "/worlds set arena respawn-world nope", "/worlds link arena nether arena", "/worlds link arena sky beta", "/worlds set world reset daily 04:00");
        assertShown(out, "[console] Unknown setting: colour");
        assertShown(out, "[console] Invalid value for pvp: maybe");
        assertShown(out, "[console] Invalid value for border: 5");
        assertShown(out, "[console] seed is fixed when the world is created");
        assertShown(out, "[console] Unknown world: nope");
        assertShown(out, "[console] Unknown world: arena");
        assertShown(out, "[console] world is one of the server's own worlds");
        assertShown(out, "[console] Usage: /worlds link WORLD nether|end TARGET|none");
        assertEquals(before, file("worlds.yml"));
        // pvp of arena is still true after the refused "maybe".
        assertTrue(Bukkit.getWorld("arena").getPVP());
    }

    /** A nether link sends portal travel to the linked world; none gives the vanilla nether back. */
    @Test
    void linkRedirectsPortals() throws IOException {
        createArenaAndBeta();
        run("/worlds create hell nether", "tick 40");
        // Linking beta's end to none is reported as "off" and stored as end-disabled: true.
        List<String> out = run("/worlds link arena nether hell", "/worlds link beta end none",
                "tp Steve arena 3 -60 3", "tick 2", "portal Steve nether", "tick 5", "show Steve location");
        assertShown(out, "[console] Set nether of arena to hell.");
        assertShown(out, "[console] Set end of beta to off.");
        assertShown(out, "[show] Steve at hell ");
        assertShown(List.of(file("worlds.yml")), "nether: hell");
        assertShown(List.of(file("worlds.yml")), "end-disabled: true");
        // Once the link is removed, the same portal leads to the server's world_nether.
        out = run("/worlds link arena nether none", "tp Steve arena 3 -60 3", "tick 2", "portal Steve nether", "tick 5", "show Steve location");
        assertShown(out, "[show] Steve at world_nether ");
    }

    /** A player sets the spawn of the world they stand in; the world and worlds.yml take it. */
    @Test
    void setspawnMovesSpawn() throws IOException {
        createArenaAndBeta();
        // setspawn takes the spawn from the player's block position in the world he stands in. The
        // last line comes from the console, which has no position and is refused.
        List<String> out = run("tp Steve arena 3 -60 4", "tick 2", "Steve /worlds setspawn",
                "tp Steve beta 20 80 -7", "tick 2", "Steve /worlds setspawn", "/worlds setspawn");
        assertShown(out, "[Steve] Spawn of arena set to 3 -60 4.");
        assertShown(out, "[Steve] Spawn of beta set to 20 80 -7.");
        assertShown(out, "[console] Only players can use this command.");
        Location spawn = Bukkit.getWorld("arena").getSpawnLocation();
        assertEquals(List.of(3, -60, 4), List.of(spawn.getBlockX(), spawn.getBlockY(), spawn.getBlockZ()));
        assertEquals(20, Bukkit.getWorld("beta").getSpawnLocation().getBlockX());
        // The spawn is stored with two decimals per coordinate, followed by more fields after the
        // space.
        assertShown(List.of(file("worlds.yml")), "spawn: 3.00 -60.00 4.00 ");
    }

    /** Audited commands write ATTEMPT and DONE or FAILED lines to the month's log, none while audit is off. */
    @Test
    void auditLogRecordsOutcomes() throws IOException {
        // This mixes successful commands, a failing set and a player command, so that every
        // outcome kind is logged.
        createArenaAndBeta();
        run("/worlds set arena pvp off", "/worlds set arena pvp maybe", "Steve /worlds setspawn",
                "/worlds clone beta beta2", "/worlds delete arena arena", "tick 20");
        String log = auditLog();
        // Each line holds the sender, the world, the outcome and the command. Steve's entry ends
        // in ")" before "world", the world he stands in. The delete DONE line is matched only up
        // to its first "arena".
        for (String line : List.of("CONSOLE arena ATTEMPT /worlds set arena pvp off", "CONSOLE arena DONE /worlds set arena pvp off",
                "CONSOLE arena FAILED /worlds set arena pvp maybe", ") world ATTEMPT /worlds setspawn", ") world DONE /worlds setspawn",
                "CONSOLE beta DONE /worlds clone beta beta2", "CONSOLE arena ATTEMPT /worlds delete arena arena",
                "CONSOLE arena DONE /worlds delete arena")) {
            assertShown(List.of(log), line);
        }
        // Once audit is off, a successful set must leave the log text exactly as before.
        run("/vadmin config VystormWorlds set audit.enabled false", "tick 2", "/worlds set beta pvp off", "tick 2");
        assertEquals(log, auditLog());
    }
}
