/*
 * Exercises timed visits to template worlds. A template is created with a kind, a length in
 * seconds and an inventory policy. /worlds visit builds a vystorm_visit_<id> world and moves the
 * player in with that policy, and when time is up or the player leaves, their place, game mode and
 * inventory are put back. Template management commands are checked with their refusals, and so is
 * the visits panel. until() waits in real time for the countdown messages, because the visit timer
 * runs on the wall clock.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TimedVisitsTest extends TimedServerTest {
    /** A visit builds the island world, lands the player on its spawn with the kit and command policy, warns, and times out back home. */
    @Test
    void visitTimesOut() throws Exception {
        run("join Alex", "tick 5", "/worlds template create isle island 10 kit");
        Player alex = player("Alex");
        Location home = alex.getLocation();
        // A marked item in slot 4 shows the player's own inventory is set aside during the visit
        // and returned after it.
        alex.getInventory().setItem(4, new ItemStack(Material.DIAMOND_BLOCK));
        List<String> out = run("Alex /worlds visit isle", "tick 40", "Alex /spawn", "Alex /worlds visit isle");
        assertShown(out, "[Alex] Welcome to isle! You have 10 seconds.");
        assertShown(out, "[Alex] You cannot use /spawn during a visit.");
        assertShown(out, "[Alex] You are already on a visit.");
        World isle = alex.getWorld();
        assertEquals("vystorm_visit_isle", isle.getName());
        // The island world puts the player on grass at y 63, standing at 64, with water 40 blocks
        // out.
        assertEquals(64, alex.getLocation().getY());
        assertEquals(Material.GRASS_BLOCK, isle.getBlockAt(0, 63, 0).getType());
        assertEquals(Material.WATER, isle.getBlockAt(40, 61, 0).getType());
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertEquals(Material.SPYGLASS, alex.getInventory().getItem(0).getType());
        assertNull(alex.getInventory().getItem(4));
        // The 10-second visit is polled with up to 15 real seconds for the warning and again for
        // the end.
        until("tick 20", "[Alex] Your visit ends in", 15);
        until("tick 20", "[Alex] Your visit time is over.", 15);
        assertEquals(home, alex.getLocation());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals(Material.DIAMOND_BLOCK, alex.getInventory().getItem(4).getType());
        assertNull(alex.getInventory().getItem(0));
    }

    /** Template create, duration, close, open and retire with their refusals, and /worlds leave. */
    @Test
    void templateCommands() throws Exception {
        // Flat1 is stored as flat1, so flat1 with other settings is refused as a duplicate.
        List<String> out = run("join Steve op", "join Alex", "tick 5", "/worlds template create Flat1 flat 60 locked",
                "/worlds template create flat1 island 60 kit", "/worlds template create moon moon 60 kit",
                "/worlds template create short flat 5 kit", "/worlds template duration flat1 120",
                "/worlds template close flat1", "Alex /worlds visit flat1");
        assertShown(out, "[console]  flat1 - Flat, 60 seconds, Inventory locked, open");
        assertShown(out, "[console] A template with that id already exists.");
        // The moon kind and the 5-second length each get a usage line.
        assertEquals(2, out.stream().filter(line -> line.startsWith("[console] Usage: /worlds template")).count());
        assertShown(out, "[Alex] No such template, or it is closed.");
        assertShown(Files.readAllLines(server().resolve("plugins/VystormWorlds/templates.yml")), "seconds: 120");
        Location home = player("Alex").getLocation();
        out = run("/worlds template open flat1", "Alex /worlds visit", "Alex /worlds visit flat1", "tick 40",
                "/worlds template retire flat1");
        assertShown(out, "[Alex]  flat1 - Flat, 120 seconds, Inventory locked, open");
        assertShown(out, "[console] That template is in use by a visit right now.");
        assertEquals("vystorm_visit_flat1", player("Alex").getWorld().getName());
        // With the locked policy Alex holds nothing at all during the visit.
        assertEquals(0, Arrays.stream(player("Alex").getInventory().getContents()).filter(i -> i != null).count());
        out = run("Alex /worlds leave", "tick 5", "Alex /worlds leave", "Steve /worlds template retire flat1",
                "vdialog Steve yes", "/worlds template list");
        assertEquals(home, player("Alex").getLocation());
        assertShown(out, "[Alex] You are not on a visit.");
        assertShown(out, "[Steve] Retired template flat1.");
        assertShown(out, "[console] There are no templates yet.");
    }

    /** In the visits panel each template row's button starts that row's template, the second one too. */
    @Test
    void visitsPanelSecondRow() {
        run("join Alex", "tick 5", "/worlds template create t1 flat 60 locked", "/worlds template create t2 island 60 kit");
        // The row button id is the template id followed by /visit.
        List<String> out = run("Alex /worlds", "vpanel Alex press visits", "tick 1", "vpanel Alex press t2/visit", "tick 40");
        assertShown(out, "[Alex] Welcome to t2!");
        assertEquals("vystorm_visit_t2", player("Alex").getWorld().getName());
    }
}
