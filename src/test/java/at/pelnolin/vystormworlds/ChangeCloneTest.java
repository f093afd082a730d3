/*
 * Tests /worlds clone. mark sets a diamond block at 5, 100, 5 in a source world, and marked reads
 * that block back from a copy. An unloaded source is copied at once. A world with players in it
 * waits for a trailing "confirm": the main world is then copied while it runs, and any other world
 * is emptied and reloaded. Bad names and an unknown source copy nothing.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** `/worlds clone` in its offline, reload and live modes. */
class ChangeCloneTest extends ServerTest {
    /** Marks a block in the loaded world, so a copy can be recognised. */
    static void mark(String world) {
        // Bukkit.getWorld gives null for a world that is not loaded, so a world must be marked
        // before it is unloaded.
        Bukkit.getWorld(world).getBlockAt(5, 100, 5).setType(Material.DIAMOND_BLOCK);
    }

    /**
     * Reading the mark from a copy works only once the clone has loaded that copy.
     */
    static Material marked(String world) {
        return Bukkit.getWorld(world).getBlockAt(5, 100, 5).getType();
    }

    /** An unloaded world is copied as it is; the server's main world is copied while it runs, once confirmed. */
    @Test
    void cloneOfflineAndLive() throws IOException {
        // Steve is online, in the main world, so cloning "world" takes the live path that asks for
        // confirmation.
        run("tick 2", "join Steve op", "/worlds create beta", "tick 40");
        mark("beta");
        mark("world");
        // beta gets a reset schedule before it is cloned, to show the copy does not inherit it:
        // the note is printed and the copy's info shows reset=off.
        List<String> out = run("/worlds set beta reset daily 04:00", "/worlds unload beta", "Steve /worlds clone beta beta2", "tick 20",
                "/worlds info beta2", "/worlds clone world worldcopy", "tick 20");
        assertShown(out, "[Steve] Copied beta to beta2.");
        assertShown(out, "[Steve] Note: beta2 has no reset schedule; the source keeps its own (daily 04:00).");
        assertShown(out, "reset=off,");
        assertShown(out, "[console] Players are in world; it is copied while it runs. Run /worlds clone world worldcopy confirm");
        assertNull(Bukkit.getWorld("beta"));
        assertEquals(Material.DIAMOND_BLOCK, marked("beta2"));
        // The unconfirmed clone of world only printed its prompt, so no copy exists yet.
        assertNull(Bukkit.getWorld("worldcopy"));
        out = run("/worlds clone world worldcopy confirm", "tick 20", "show Steve location");
        assertShown(out, "[console] Copied world to worldcopy.");
        assertShown(out, "Steve at world ");
        World copy = Bukkit.getWorld("worldcopy");
        assertEquals(Material.DIAMOND_BLOCK, marked("worldcopy"));
        // A different UID shows the copy is registered as a world of its own. The source keeps
        // auto-save on after the live copy.
        assertNotEquals(Bukkit.getWorld("world").getUID(), copy.getUID());
        assertTrue(Bukkit.getWorld("world").isAutoSave());
        assertTrue(registry().contains("beta2:") && registry().contains("worldcopy:"));
    }

    /** A loaded world with a player inside is copied after confirmation: the player is moved out and offered the way back. */
    @Test
    void cloneReloadEvacuatesAndReturns() throws IOException {
        run("tick 2", "join Steve op", "/worlds create arena flat", "tick 40", "tp Steve arena 3 -60 3", "tick 2");
        mark("arena");
        List<String> out = run("/worlds clone arena arena2", "tick 5");
        assertShown(out, "[console] Players are in arena; they are moved out while it is copied. Run /worlds clone arena arena2 confirm");
        // The unconfirmed request does not create the target folder.
        assertFalse(Files.exists(folder("arena2")));
        // "Arena2" is typed with a capital letter, but the replies and registry name arena2, so
        // the target name is lower-cased.
        out = run("/worlds clone arena Arena2 confirm", "tick 20", "show Steve location");
        assertShown(out, "[Steve] You were moved out of arena");
        assertShown(out, "[Steve]   arena is open again. Go back to where you were?");
        assertShown(out, "[console] Copied arena to arena2.");
        assertShown(out, "Steve at world ");
        // Answering yes to the return offer puts Steve back at the exact spot he was moved from.
        out = run("vdialog Steve yes", "tick 5", "show Steve location");
        assertShown(out, "Steve at arena 3.0 -60.0 3.0");
        assertEquals(Material.DIAMOND_BLOCK, marked("arena2"));
        // The source keeps its mark after being reloaded for the copy.
        assertEquals(Material.DIAMOND_BLOCK, marked("arena"));
        assertTrue(registry().contains("arena2:"));
    }

    /** A bad or taken target name and an unknown source copy nothing and name the world at fault. */
    @Test
    void cloneRefusals() {
        run("tick 2", "/worlds create arena flat", "/worlds create beta", "tick 40");
        List<String> out = run("/worlds clone arena bad/name", "/worlds clone arena beta", "/worlds clone nope copy", "tick 20");
        assertShown(out, "[console] Invalid world name: bad/name.");
        assertShown(out, "[console] A world named beta already exists.");
        assertShown(out, "[console] Unknown world: nope");
        assertNotShown(out, "Copied");
        // The unknown-source attempt left no folder for its target name.
        assertFalse(Files.exists(folder("copy")));
    }
}
