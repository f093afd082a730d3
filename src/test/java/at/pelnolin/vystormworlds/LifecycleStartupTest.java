package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Startup, restart and `/worlds reload [retry-save]`. */
class LifecycleStartupTest extends ServerTest {
    Path data(String file) {
        return server().resolve("plugins/VystormWorlds/" + file);
    }

    /** Runs host actions without the checks of run(), for jobs that must log a failure. */
    List<String> exec(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.exec(line));
        }
        return out;
    }

    /** Stops the server, replaces the first match of a pattern in a plugin file and starts again. */
    void restartEditing(String file, String regex, String to) throws IOException {
        host.stop();
        Files.writeString(data(file), Files.readString(data(file)).replaceFirst(regex, to));
        host = Host.start(server(), true);
    }

    /** The first start adopts the server's worlds; after a restart the created worlds load again with hand-edited settings. */
    @Test
    void restartAdoptsAutoloadsAndApplies() throws IOException {
        List<String> out = run("tick 2", "/worlds create arena flat", "/worlds create beta", "tick 40");
        assertShown(out, "Adopting loaded worlds: [world, world_nether, world_the_end]");
        String registry = Files.readString(data("worlds.yml"));
        assertTrue(registry.contains("  world_nether:\n") && registry.contains("server-world: true"));
        restartEditing("worlds.yml", "(  arena:\n(    .*\n)*?    difficulty: )''", "$1peaceful");
        assertNull(Bukkit.getWorld("arena"));
        out = run("tick 2");
        assertShown(out, "Loaded world arena");
        assertShown(out, "Loaded world beta");
        assertNotShown(out, "Adopting");
        assertEquals(Difficulty.PEACEFUL, Bukkit.getWorld("arena").getDifficulty());
        assertNotNull(Bukkit.getWorld("beta"));
    }

    /** With autoload and adopt-loaded-worlds off, startup neither registers the server's worlds nor loads created ones. */
    @Test
    void startupSwitchesOff() throws IOException {
        restartEditing("config.yml", "autoload: true\n(.*\n)*adopt-loaded-worlds: true", "autoload: false\nadopt-loaded-worlds: false");
        run("tick 2", "/worlds create arena", "tick 20");
        restart();
        List<String> out = run("tick 2", "/worlds list");
        assertShown(out, "[console] - arena (normal, group default) unloaded");
        assertNull(Bukkit.getWorld("arena"));
        assertFalse(Files.readString(data("worlds.yml")).contains("  world:"));
    }

    /** `/worlds reload` applies a hand edit of worlds.yml to the loaded world and counts the worlds. */
    @Test
    void reloadAppliesEdits() throws IOException {
        run("tick 2", "/worlds create arena", "/worlds create beta flat", "tick 20");
        Files.writeString(data("worlds.yml"), Files.readString(data("worlds.yml")).replace("    pvp: true", "    pvp: false"));
        List<String> out = run("/worlds reload");
        assertShown(out, "[console] Reloaded. 5 worlds are registered.");
        assertFalse(Bukkit.getWorld("arena").getPVP() || Bukkit.getWorld("beta").getPVP());
    }

    /** A broken worlds.yml stops startup and every change until it is fixed and reloaded; a broken config.yml keeps the settings in use. */
    @Test
    void brokenFilesChangeNothing() throws IOException {
        run("tick 2", "/worlds create arena", "tick 20");
        restartEditing("worlds.yml", "worlds:", "worlds: [oops");
        String broken = Files.readString(data("worlds.yml"));
        List<String> out = exec("tick 2", "/worlds create beta", "/worlds reload");
        assertShown(out, "No world is loaded or changed until it is fixed");
        assertShown(out, "[console] worlds.yml could not be read: while parsing a flow sequence.");
        assertNotShown(out, "Creating beta");
        assertNull(Bukkit.getWorld("arena"));
        assertEquals(broken, Files.readString(data("worlds.yml")));

        Files.writeString(data("worlds.yml"), broken.replace("worlds: [oops", "worlds:"));
        String config = Files.readString(data("config.yml"));
        Files.writeString(data("config.yml"), config.replace("management:\n  enabled: true", "management: [x\n  enabled: false"));
        out = exec("/worlds reload", "/worlds create beta", "tick 20");
        assertShown(out, "[console] config.yml was not reloaded: line");
        assertShown(out, "Loaded world arena");
        assertShown(out, "[console] Created beta");
        assertNotNull(Bukkit.getWorld("arena"));
        assertTrue(Files.readString(data("config.yml")).contains("management: [x"));
    }

    /** A failed save keeps the changes pending through reload; `retry-save` writes them once storage works again. */
    @Test
    void reloadRetrySave() throws IOException {
        run("tick 2");
        Files.delete(data("worlds.yml"));
        Files.createDirectories(data("worlds.yml/blocked"));
        List<String> out = exec("/worlds create arena", "/worlds reload", "/worlds reload retry-save");
        assertEquals(3, out.stream().filter(l -> l.startsWith("[console] worlds.yml could not be saved.")).count());
        assertShown(out, "Pending worlds.yml changes retained");
        Files.delete(data("worlds.yml/blocked"));
        Files.delete(data("worlds.yml"));
        out = run("/worlds reload retry-save", "tick 2");
        assertShown(out, "[console] Reloaded. 4 worlds are registered.");
        assertTrue(Files.readString(data("worlds.yml")).contains("  arena:"));
        String audit = Files.readString(data("log/" + YearMonth.now() + ".log"));
        assertTrue(audit.contains("FAILED /worlds reload") && audit.contains("DONE /worlds reload"));
    }
}
