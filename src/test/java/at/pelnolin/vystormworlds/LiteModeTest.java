/* Lite mode, run without the core replacement: /worldslite and the operators' join notice. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class LiteModeTest extends ServerTest {
    @Override
    boolean withCore() {
        return false;
    }

    /** Operators are told about lite mode when they join; other players are not. */
    @Test
    void joinNotice() {
        List<String> out = run("join Steve op", "join Alex");
        assertShown(out, "[Steve] Running in Lite mode.");
        assertNotShown(out, "[Alex] Running in Lite mode.");
    }

    /** create makes and loads the world with the lite marker in its folder. */
    @Test
    void create() {
        assertShown(run("join Steve op", "Steve /worldslite create arena"), "[Steve] Created arena.");
        assertTrue(Files.isRegularFile(folder("arena").resolve(".vystorm-worlds-lite")));
        assertTrue(Files.isRegularFile(folder("arena").resolve("level.dat")));
        assertShown(run("/worldslite create arena"), "That world name or folder already exists.");
    }

    /** tp sends a player to the spawn of a lite world or the main world. */
    @Test
    void teleport() {
        run("join Steve op", "/worldslite create arena", "tp Steve world_nether 0 70 0");
        assertShown(run("Steve /worldslite tp arena", "show Steve location"), "Steve at arena");
        assertShown(run("Steve /worldslite tp world", "show Steve location"), "Steve at world ");
    }

    /** load brings a lite world back after a restart, since lite worlds are not loaded again. */
    @Test
    void loadAfterRestart() throws Exception {
        run("/worldslite create arena");
        restart();
        run("join Steve op");
        assertShown(run("Steve /worldslite tp arena"), "Choose the main server world or a loaded Lite world.");
        assertShown(run("/worldslite load arena"), "[console] Loaded arena.");
        assertShown(run("/worldslite load arena"), "Already loaded.");
        assertShown(run("Steve /worldslite tp arena", "show Steve location"), "Steve at arena");
    }

    /** The refusals: permission, usage, name rule, foreign worlds, console teleports. */
    @Test
    void refusals() {
        run("join Alex", "join Steve op");
        assertShown(run("Alex /worldslite create arena"), "You need vystormworlds.admin.");
        assertShown(run("Steve /worldslite create"), "Use /worldslite create <name>");
        assertShown(run("Steve /worldslite remove arena"), "Use /worldslite create <name>");
        assertShown(run("Steve /worldslite create Arena"), "Use 1 to 40 lowercase letters");
        assertFalse(Files.exists(folder("arena")));
        assertShown(run("Steve /worldslite load the_nether"), "Only worlds created in Lite mode can be loaded here.");
        assertShown(run("Steve /worldslite tp world_nether"), "Choose the main server world or a loaded Lite world.");
        assertShown(run("/worldslite tp world"), "Only players can teleport.");
    }

    /** With the core enabled, /worldslite only points to /worlds. */
    @Test
    void fullModePointer() throws Exception {
        host.stop();
        host = Host.start(dir.resolve("full"), true);
        assertShown(run("/worldslite create arena"), "Vystorm Core is active. Use /worlds.");
        assertFalse(Files.exists(dir.resolve("full/world/dimensions/minecraft/arena")));
    }
}
