/*
 * Covers the records the plugin keeps on disk: explored worlds per player in explored.yml with
 * their worlds:explored ranking, and the monthly audit log under log/ that feeds the world page.
 * Each test builds state with host actions, restarts the server on the same folder where
 * persistence matters, then reads the files directly and the ranking or panel output. Turning
 * rankings off and on goes through config(), which reloads.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimedRecordsTest extends TimedServerTest {
    /** Entered worlds are saved to explored.yml each minute and on stop, ranked by worlds:explored, and not counted while rankings are off. */
    @Test
    void exploredWorldsRanked() throws Exception {
        Path file = server().resolve("plugins/VystormWorlds/explored.yml");
        // hideout is hidden before anyone enters it, so it never reaches the file even though Alex
        // visits it.
        run("join Steve op", "join Alex", "Steve /worlds create arena flat", "Steve /worlds create mine flat",
                "Steve /worlds create hideout flat", "tick 60", "/worlds set hideout hidden true",
                "tp Alex arena 0 -60 0", "tp Alex mine 0 -60 0", "tp Alex hideout 0 -60 0", "tp Steve arena 0 -60 0");
        assertFalse(Files.exists(file));
        // 1200 ticks is one minute, which triggers the per-minute save; before that the file does
        // not exist.
        List<String> out = run("tick 1200", "tick 1", "vranking worlds:explored");
        assertShown(Files.readAllLines(file), "    - mine");
        assertNotShown(Files.readAllLines(file), "hideout");
        assertShown(out, "1. Alex 3 (");
        assertShown(out, "2. Steve 2 (");
        config("rankings.enabled", false);
        // Steve's visit to mine happens while rankings are off, so after they are back on he still
        // has 2.
        out = run("tp Steve mine 0 -60 0", "vranking worlds:explored");
        assertShown(out, "Unknown ranking worlds:explored");
        config("rankings.enabled", true);
        assertShown(run("vranking worlds:explored"), "Steve 2 (");
        run("tp Steve world_nether 0 70 0");
        // The nether visit is made just before the stop and shows up only after the restart, so it
        // was written on stop.
        restart();
        assertShown(run("vranking worlds:explored"), "Steve 3 (");
    }

    /** The world page shows the last completed audit entry, read back from log/ after a restart; a failed change is not it. */
    @Test
    void lastAuditEntryAfterRestart() throws Exception {
        // The second change has an invalid value and is logged as FAILED, so the page must still
        // show the first.
        run("join Steve op", "Steve /worlds create arena flat", "tick 60", "Steve /worlds set arena pvp false",
                "Steve /worlds set arena pvp maybe", "tick 5");
        restart();
        List<String> out = run("join Steve op", "tick 5", "Steve /worlds edit arena");
        assertShown(out, "Steve: /worlds set arena pvp false\"");
        assertShown(Files.readAllLines(server().resolve("plugins/VystormWorlds/log/" + YearMonth.now() + ".log")),
                "arena FAILED /worlds set arena pvp maybe");
    }

    /** A hand-broken explored.yml is kept aside and nothing is counted until /worlds reload. */
    @Test
    void brokenExploredFileKept() throws Exception {
        Path file = server().resolve("plugins/VystormWorlds/explored.yml");
        Files.writeString(file, "format: 1\nplayers: [oops\n");
        restart();
        // host.exec is used directly here because run() fails on any SEVERE log line, and this one
        // is expected.
        assertShown(host.exec("tick 5"), "[log] SEVERE VystormWorlds: explored.yml could not be read and was kept as explored.yml.broken-");
        assertShown(run("join Alex", "tick 5", "vranking worlds:explored"), "(no entries)");
        // Only the nether visit after the reload counts; Alex's join before it was not recorded.
        assertShown(run("/worlds reload", "tp Alex world_nether 0 70 0", "vranking worlds:explored"), "1. Alex 1 (");
        try (var kept = Files.list(file.getParent())) {
            assertShown(Files.readAllLines(kept.filter(p -> p.toString().contains(".broken-")).findFirst().orElseThrow()), "[oops");
        }
    }
}
