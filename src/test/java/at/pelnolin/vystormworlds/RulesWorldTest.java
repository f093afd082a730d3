/* World rules put on the loaded world when they change and when it loads: spawn flags, locks and spawn chunk tickets. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class RulesWorldTest extends RulesTest {
    static int tickets(World world) {
        return world.getPluginChunkTickets().values().stream().mapToInt(Collection::size).sum();
    }

    /** Spawn flags, the time lock and spawn chunk tickets are put on the world when set, and again when it loads after a restart. */
    @Test
    void rulesAppliedOnChangeAndLoad() throws IOException {
        flat("arena");
        run("/worlds set arena monsters false", "/worlds set arena time-lock noon", "/worlds set arena keep-spawn-loaded true");
        World arena = Bukkit.getWorld("arena");
        assertFalse(arena.getAllowMonsters());
        assertTrue(arena.getAllowAnimals());
        assertEquals(6000, arena.getTime());
        assertEquals(9, tickets(arena));
        restart();
        run("tick 5");
        arena = Bukkit.getWorld("arena");
        assertEquals(9, tickets(arena));
        assertFalse(arena.getGameRuleValue(GameRule.ADVANCE_TIME));
        assertFalse(arena.getAllowMonsters());
    }

    /** The lock timer puts a drifted time and weather back; locks switched off let the cycles run again and tickets go. */
    @Test
    void locksKeptAndReleased() {
        flat("arena");
        List<String> out = run("/worlds set arena time-lock noon", "/worlds set arena weather-lock clear",
                "/worlds set arena keep-spawn-loaded true", "/worlds set arena time-lock 99999", "/worlds set arena weather-lock snow");
        assertShown(out, "Invalid value for time-lock: 99999");
        assertShown(out, "Invalid value for weather-lock: snow");
        World arena = Bukkit.getWorld("arena");
        out = run("time arena 1000", "weather arena rain", "tick 200", "time arena", "weather arena");
        assertShown(out, "time of arena is 6000");
        assertShown(out, "weather of arena is clear");
        run("/worlds set arena time-lock off", "/worlds set arena weather-lock off", "/worlds set arena keep-spawn-loaded false", "tick 10");
        assertEquals(6010, arena.getTime());
        assertTrue(arena.getGameRuleValue(GameRule.ADVANCE_WEATHER));
        assertEquals(0, tickets(arena));
    }
}
