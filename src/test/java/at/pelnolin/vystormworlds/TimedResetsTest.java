/*
 * Tests world resets driven by wall-clock schedules: warnings to players inside, the reset itself
 * with backups and alerts, schedule parsing, and the worlds:world_next_reset placeholder.
 * minuteAhead() turns "some minutes from now" into an HH:mm time the schedule commands accept, and
 * until() polls the host in real time until a due job reports. A world with a custom height is
 * also checked, one whose worlds.yml entry is edited by hand, then reset warnings and a border
 * event are run on it.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TimedResetsTest extends TimedServerTest {
    /**
     * Formats the time part of the schedule arguments, such as 04:00.
     */
    static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    /** The start of a minute `minutes` ahead, waiting first when the current minute is almost over. */
    static ZonedDateTime minuteAhead(int minutes) throws InterruptedException {
        // Near a minute's end the next minute start would be seconds away. At 12:00:58,
        // minuteAhead(1) would give 12:01:00, two seconds off. After the six-second sleep it gives
        // 12:02:00, about 56 seconds off.
        if (ZonedDateTime.now().getSecond() >= 55) {
            Thread.sleep(6000);
        }
        return ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(minutes);
    }

    /** A due reset warns the players inside, regenerates with a new seed, alerts admins by preference and prunes backups. */
    @Test
    void scheduledResetRegenerates() throws Exception {
        Path backups = server().resolve("plugins/VystormWorlds/backups");
        // Three old arena backups and one of another world, so pruning of arena backups can be
        // checked without touching others.
        for (String name : List.of("arena-scheduled-2020-01-01_120000-0000", "arena-scheduled-2020-01-02_120000-0000",
                "arena-scheduled-2020-01-03_120000-0000", "other-scheduled-2020-01-01_120000-0000")) {
            Files.createDirectories(backups.resolve(name));
        }
        run("join Steve op", "join Ann op", "join Bob op", "join Alex", "Steve /worlds create arena flat", "tick 60",
                "Ann /worlds admin alerts failures", "Bob /worlds admin alerts off", "tp Alex arena 0 -60 0");
        long seed = Bukkit.getWorld("arena").getSeed();
        Bukkit.getWorld("arena").getBlockAt(3, -60, 3).setType(Material.DIAMOND_BLOCK);
        ZonedDateTime due = minuteAhead(1);
        List<String> out = run("/worlds set arena reset daily " + due.format(HH_MM),
                "/worlds set arena reset-seed random", "tick 400");
        assertShown(out, "[Alex] arena resets in 1 minutes.");
        // The reset is due at the next minute start by the wall clock, so this polls for up to 80
        // seconds; the extra tick collects messages sent right after.
        out = until("tick 400", "Scheduled reset of arena finished", 80);
        out.addAll(run("tick 1"));
        assertShown(out, "[Alex] You were moved out of arena");
        assertShown(out, "[Steve] arena was reset.");
        assertNotShown(out, "[Ann] arena was reset.");
        assertNotShown(out, "[Bob] arena was reset.");
        assertEquals(Material.AIR, Bukkit.getWorld("arena").getBlockAt(3, -60, 3).getType());
        assertNotEquals(seed, Bukkit.getWorld("arena").getSeed());
        try (Stream<Path> list = Files.list(backups)) {
            List<String> left = list.map(p -> p.getFileName().toString()).sorted().toList();
            // Four remain: the two newest old arena backups, the new one dated today, and the
            // other world's backup; the oldest arena backup, 2020-01-01, is gone.
            assertEquals(4, left.size(), left::toString);
            assertEquals(List.of("arena-scheduled-2020-01-02_120000-0000", "arena-scheduled-2020-01-03_120000-0000"),
                    left.subList(0, 2));
            assertShown(left, "arena-scheduled-" + due.toLocalDate());
            assertShown(left, "other-scheduled-2020-01-01_120000-0000");
        }
    }

    /** Schedule forms and a mistyped time; one staged ten-minute warning, the entry notice and world_next_reset. */
    @Test
    void warningsAndNextReset() throws Exception {
        run("join Steve op", "join Alex", "Steve /worlds create arena flat", "tick 60", "tp Alex arena 0 -60 0");
        // The first two are refused and only the 3-day interval is stored.
        List<String> out = run("/worlds set arena reset daily 25:99", "/worlds set arena reset every 1 days 04:00",
                "/worlds set arena reset every 3 days 04:00");
        assertShown(out, "Invalid schedule for reset: daily 25:99.");
        assertShown(out, "Invalid schedule for reset: every 1 days 04:00.");
        assertShown(Files.readAllLines(server().resolve("plugins/VystormWorlds/worlds.yml")), "schedule: every 3 days 04:00");
        ZonedDateTime due = minuteAhead(9);
        // The weekly form takes a three-letter lowercase day, e.g. TUESDAY becomes tue.
        String day = due.getDayOfWeek().name().substring(0, 3).toLowerCase(Locale.ROOT);
        out = run("/worlds set arena reset weekly " + day + " " + due.format(HH_MM), "tick 400");
        assertShown(out, "[Alex] arena resets in 9 minutes.");
        out = run("tick 400", "tp Steve arena 0 -60 0", "vplaceholder Alex worlds:world_next_reset");
        // The ten-minute warning is not repeated in these ticks; the single "resets in" line is
        // Steve's notice on entering arena.
        assertEquals(1, out.stream().filter(line -> line.contains("resets in")).count(), out::toString);
        assertShown(out, "[Steve] arena resets in 9 minutes.");
        assertShown(out, "worlds:world_next_reset = " + due.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        out = run("/worlds set world reset daily " + due.format(HH_MM), "tick 400", "tp Alex world 0 65 0",
                "vplaceholder Alex worlds:world_next_reset");
        assertNotShown(out, "[Alex] world resets");
        // For the main world no warning is given and the placeholder value is empty.
        assertShown(out, "worlds:world_next_reset =  (");
    }

    /** A custom-height world, whose server name differs from its own: warnings, entry notices and a running border event still work. */
    @Test
    void customHeightWorld() throws Exception {
        // The world is created and the server restarted before the test edits worlds.yml, so the
        // plugin loads the world from its own entry.
        run("tick 5", "/worlds create deep normal min-y:-64 height:512", "tick 20");
        restart();
        run("join Steve op", "join Alex", "tick 5");
        Path file = server().resolve("plugins/VystormWorlds/worlds.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        yaml.set("worlds.deep.reset.maintenance-window", true);
        // maintenance-window is set by hand in worlds.yml and takes effect through the /worlds
        // reload that follows.
        Files.writeString(file, yaml.saveToString());
        List<String> out = run("/worlds reload",
                "/worlds set deep reset daily " + minuteAhead(9).format(HH_MM), "/worlds set deep border 200",
                "/worlds tp deep Alex", "tick 400", "/worlds tp world Alex", "/worlds tp deep Alex",
                "Steve /worlds edit deep", "vpanel Steve tab page-tabs border", "vpanel Steve press border-start",
                "vpanel Steve confirm yes", "tick 600", "/worlds reload", "tick 20");
        // Alex gets the warning once, then again on entering deep a second time.
        assertEquals(2, out.stream().filter(line -> line.startsWith("[Alex] deep resets in 9 minutes.")).count(), out::toString);
        assertShown(out, "[Alex] Border event: the zone is around ");
        // The border event started from the page is still shrinking after a reload mid-event.
        assertEquals(192, player("Alex").getWorld().getWorldBorder().getSize(), 1);
    }
}
