/* Pickers, dialogs and the settings section, answered from the console as the players would. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.junit.jupiter.api.Test;

/**
 * Each test scripts the server through run(), with v-prefixed lines answering a player's pickers,
 * panels, dialogs and settings; yaml() reads the saved files, so a check can tell a staged change
 * from a saved one.
 */
class FormDialogsTest extends ServerTest {
    /** Pickers send players, pick the spawn and the border centre (within reach): staged in the panel, saved at once in the chest. */
    @Test
    void pickers() {
        // Steve stands in arena at 0 -60 0, the point the reach distances below are measured from,
        // and overview-send opens the players picker.
        run("join Steve op", "join Alex", "join Bob", "/worlds create arena flat", "/worlds create farm flat", "tick 60",
                "/worlds set arena border 1000", "/worlds set farm border 1000", "tp Steve arena 0 -60 0",
                "Steve /worlds edit arena", "vpanel Steve press overview-send", "tick 1");
        assertShown(run("vpick Steve players Alex Bob", "tick 20", "show Alex location", "show Bob location"), "Bob at arena");
        // From 0 -60 0 the block 100 -61 -20 is about 102 blocks away, sqrt(100² + 1² + 20²), past
        // the 32-block reach, so it is refused; 20 -61 -20 is about 28.3 blocks away and is taken.
        List<String> out = run("vpanel Steve set page-tabs border", "vpanel Steve press center-pick", "tick 1",
                "vpick Steve block arena 100 -61 -20", "vpick Steve block arena 20 -61 -20", "tick 1");
        assertShown(out, "arena 100 -61 -20 is out of Steve's reach (32 blocks)");
        assertShown(out, "1 pending changes: Border center: spawn -> 20 -20");
        // In the panel the centre is only staged: the pending line lists it, while worlds.yml
        // still has no border centre.
        assertNull(yaml("worlds.yml").getString("worlds.arena.border.center"));
        run("vpanel Steve set page-tabs spawn", "vpanel Steve press spawn-pick", "tick 1", "vpick Steve position arena 5 -60 7", "tick 1");
        // The spawn pick is saved at once; "5.00 -60.00 7.00" is exactly 16 characters, so the
        // substring ignores anything stored after the coordinates.
        assertEquals("5.00 -60.00 7.00", yaml("worlds.yml").getString("worlds.arena.spawn").substring(0, 16));

        // Alex returns to the main world so his arrival in farm proves the chest's send; nopanels
        // switches Steve to chest menus, where each click picks a slot.
        run("tp Alex world 0 70 0", "tp Steve farm 0 -60 0", "vclient Steve nopanels", "Steve /worlds edit farm",
                "click Steve 49", "tick 1", "click Steve 16", "tick 1", "vpick Steve players Alex", "tick 20");
        assertShown(run("show Alex location"), "Alex at farm");
        run("click Steve 50", "tick 1", "click Steve 13", "tick 1", "vpick Steve block farm 20 -61 20", "tick 1");
        // The chest saves the centre at once: worlds.yml holds "20 20" and the live border sits on
        // the block's middle, 20.5, checked within a delta of 1.
        assertEquals("20 20", yaml("worlds.yml").getString("worlds.farm.border.center"));
        assertEquals(20.5, Bukkit.getWorld("farm").getWorldBorder().getCenter().getX(), 1);
        // Yaw 90 and pitch 0 are saved with one decimal and the coordinates with two, and slot 4
        // of the open chest shows the new spawn.
        out = run("click Steve 51", "tick 1", "click Steve 13", "tick 1", "vpick Steve position farm 3 -60 4 90 0", "tick 1", "show Steve open");
        assertShown(out, "4: RED_BED Spawn | Spawn: 3.0 -60.0 4.0");
        assertEquals("3.00 -60.00 4.00 90.0 0.0", yaml("worlds.yml").getString("worlds.farm.spawn"));
    }

    /** Paid travel, unload with players inside, a typed-name delete, the way back after a clone and a template retire all ask first. */
    @Test
    void dialogs() {
        // Alex has 25, enough for arena's price of 10, which leaves the $15.00 checked below.
        run("join Steve op", "join Alex", "/worlds create arena flat", "/worlds create farm normal", "tick 60",
                "/worlds set arena price 10", "vbalance Alex 25", "/worlds template create sky flat 120 locked", "tick 5");
        List<String> out = run("Alex /worlds tp arena", "tick 1", "vdialog Alex yes", "tick 5", "show Alex location", "vbalance Alex");
        assertShown(out, "[Alex]   Entering arena costs $10.00. Pay and travel?");
        assertShown(out, "Alex at arena");
        assertShown(out, "Balance of Alex: $15.00");

        // Steve waits in arena at 3 -60 3 during the clone, so the way-back dialog is checked
        // against that exact spot.
        out = run("tp Steve arena 3 -60 3", "Steve /worlds clone arena arena2 confirm", "tick 60");
        assertShown(out, "arena is open again. Go back to where you were?");
        assertShown(run("vdialog Steve yes", "tick 5", "show Steve location"), "Steve at arena 3.0 -60.0 3.0");
        assertTrue(Files.isDirectory(server().resolve("world/dimensions/minecraft/arena2")));

        // Steve is still in arena, the one player the unload question counts.
        out = run("Steve /worlds unload arena", "tick 1", "vdialog Steve yes", "tick 20");
        assertShown(out, "1 players are in arena; they will be moved out. Unload anyway?");
        assertNull(Bukkit.getWorld("arena"));
        // The delete dialog takes a typed name; "farm" matches, so the entry leaves worlds.yml.
        out = run("Steve /worlds delete farm", "tick 1", "vdialog Steve text farm", "tick 40");
        assertShown(out, "Type the name farm to delete it. A backup is kept.");
        assertFalse(yaml("worlds.yml").contains("worlds.farm"));
        assertShown(run("Steve /worlds template retire sky", "tick 1", "vdialog Steve yes", "tick 5"), "[Steve] Retired template sky.");
        assertFalse(yaml("templates.yml").contains("templates.sky"));
    }

    /** The settings section shows each property's value, edits through its setter and saves the world when saved. */
    @Test
    void settingsSection() {
        run("join Steve op", "/worlds create arena flat", "/worlds create farm normal", "tick 60");
        List<String> out = run("Steve /worlds settings arena");
        assertShown(out, "[Steve] Editing arena");
        assertShown(out, "toggle pvp \"PvP\" = true");
        assertShown(out, "text icon \"Icon\" = grass_block");
        // Setting values only changes the open form: the redrawn difficulty line shows hard while
        // worlds.yml still holds pvp true.
        out = run("vsettings Steve set pvp false", "vsettings Steve set difficulty hard");
        assertShown(out, "choice difficulty \"Difficulty\" = hard");
        assertTrue(yaml("worlds.yml").getBoolean("worlds.arena.pvp"));
        assertShown(run("vsettings Steve save", "tick 2"), "[Steve] Saved the settings of arena.");
        // After the save both the file and the live world follow the form, and farm's pvp stays
        // true, so only the edited world is written.
        assertFalse(yaml("worlds.yml").getBoolean("worlds.arena.pvp"));
        assertFalse(Bukkit.getWorld("arena").getPVP());
        assertEquals(Difficulty.HARD, Bukkit.getWorld("arena").getDifficulty());
        assertTrue(yaml("worlds.yml").getBoolean("worlds.farm.pvp"));
    }

    /** Mistakes are refused and change nothing: an offline pick, too little money, a mistyped name, a bad setting, an unknown world. */
    @Test
    void refusals() {
        // Alex has 5, short of arena's price of 10.
        run("join Steve op", "join Alex", "/worlds create arena flat", "/worlds create farm normal", "tick 60",
                "/worlds set arena price 10", "vbalance Alex 5", "Steve /worlds edit farm", "vpanel Steve press overview-send", "tick 1");
        assertShown(run("vpick Steve players Nobody"), "Nobody cannot be picked here");
        List<String> out = run("vpick Steve cancel", "tick 1", "Alex /worlds tp arena", "tick 5", "show Alex location", "vbalance Alex");
        assertShown(out, "[Steve] [panel world-settings] World: farm");
        assertShown(out, "[Alex] Entering arena costs $10.00; you cannot afford it.");
        // The trailing space keeps the match to the main world, not a name that merely begins with
        // world.
        assertShown(out, "Alex at world ");
        assertShown(out, "Balance of Alex: $5.00");
        // "farn" does not match, so farm stays loaded and registered.
        out = run("Steve /worlds delete farm", "tick 1", "vdialog Steve text farn", "tick 5");
        assertShown(out, "[Steve] The typed name did not match farm; nothing was done.");
        assertNotNull(Bukkit.getWorld("farm"));
        assertTrue(yaml("worlds.yml").contains("worlds.farm"));

        // Neither bad value is taken: "lots" leaves the player limit at 0 and "impossible" leaves
        // the difficulty at none.
        out = run("Steve /worlds settings farm", "vsettings Steve set player-limit lots", "vsettings Steve set difficulty impossible");
        assertShown(out, "[Steve] Invalid value for player-limit: lots");
        assertShown(out, "player-limit \"Player limit\" = 0");
        assertShown(out, "choice difficulty \"Difficulty\" = none");
        assertShown(run("Steve /worlds settings nowhere"), "[Steve] Unknown world: nowhere");
        // Without panels the same command opens a chest, whose slot 24 shows the All settings
        // entry.
        assertShown(run("vclient Steve nopanels", "Steve /worlds settings farm", "show Steve open"), "24: COMPARATOR All settings");
    }
}
