/*
 * Drives a world-border event from the world page and from a daily schedule on the test host,
 * checking the live WorldBorder size and the messages players get. Settings go in through
 * config(), which rewrites config.yml and reloads. Sizes are read from the same WorldBorder object
 * while the host advances ticks. Some checks poll with until() because a scheduled event starts by
 * the wall clock rather than by ticks.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.WorldBorder;
import org.junit.jupiter.api.Test;

class TimedBordersTest extends TimedServerTest {
    /** Started from the world page, the border shrinks to the configured percent over the minutes, tells arrivals, then grows back. */
    @Test
    void borderEventFromPage() throws Exception {
        run("tick 5");
        // With border 200 and 10 percent, the target is 20; one shrinking minute and no hold means
        // the border grows back as soon as it has shrunk.
        config("border-events.shrink-to-percent", 10, "border-events.minutes", 1, "border-events.hold-minutes", 0);
        List<String> out = run("join Steve op", "join Alex", "Steve /worlds create arena flat", "tick 60",
                "/worlds set arena border 200", "tp Alex arena 0 -60 0", "Steve /worlds edit arena",
                "vpanel Steve tab page-tabs border", "vpanel Steve press border-start", "vpanel Steve confirm yes");
        assertShown(out, "[Steve] Border event started in arena.");
        assertShown(out, "[Alex] Border event: the zone is around 8 8; it shrinks for 1 more minutes and is restored in 1 minutes.");
        WorldBorder border = Bukkit.getWorld("arena").getWorldBorder();
        run("tick 600");
        // After 600 of the minute's 1200 ticks the border is halfway from 200 to 20: 200 - 180 / 2
        // = 110.
        assertEquals(110, border.getSize(), 1);
        out = run("tick 600", "tp Steve arena 0 -60 0");
        assertEquals(20, border.getSize(), 0.01);
        // A player who enters during the event gets the same zone notice on arrival.
        assertShown(out, "[Steve] Border event: the zone is around 8 8;");
        // The restore is polled with real-time waits of up to 80 seconds.
        until("tick 400", "[Alex] The border of arena is back to 200 blocks.", 80);
        run("tick 1200");
        assertEquals(200, border.getSize(), 0.01);
    }

    /** A mistyped schedule is refused; the five- and one-minute warnings show the target size, never below 16. */
    @Test
    void scheduleWarnings() throws Exception {
        run("join Alex", "/worlds create arena flat", "tick 60", "/worlds set arena border 200", "tp Alex arena 0 -60 0");
        // Hour 24 and minute 61 are both out of range.
        List<String> out = run("/worlds set arena border-event daily 24:61");
        assertShown(out, "Invalid schedule for border-event: daily 24:61.");
        out = run("/worlds set arena border-event daily " + TimedResetsTest.minuteAhead(4).format(TimedResetsTest.HH_MM), "tick 400");
        assertShown(out, "[Alex] The border of arena shrinks to 50 blocks in 5 minutes!");
        out = run("/worlds set arena border 40",
                "/worlds set arena border-event daily " + TimedResetsTest.minuteAhead(1).format(TimedResetsTest.HH_MM), "tick 400");
        // From border 200 the warning names 50, a quarter; the same ratio from 40 would be 10, so
        // the floor of 16 is shown, and the border itself stays 40 until the event runs.
        assertShown(out, "[Alex] The border of arena shrinks to 16 blocks in 1 minutes!");
        assertEquals(40, Bukkit.getWorld("arena").getWorldBorder().getSize(), 0.01);
    }
}
