/* Arrival in a world: the title, the last position or the spawn, and the safe landing search. */
package at.pelnolin.vystormworlds;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class RulesArrivalTest extends RulesTest {
    /** The arrival title shows the world's display name and description; arrival-title false in the config turns titles off. */
    @Test
    void arrivalTitleShowsNameAndDescription() {
        flat("arena");
        List<String> out = run("join Alex", "join Bob", "/worlds set arena display-name Battle Arena",
                "/worlds set arena description <gold>Fight here", "tp Alex arena 3 -60 3");
        assertShown(out, "[Alex title] Battle Arena | Fight here");
        config("arrival-title", "false");
        assertNotShown(run("tp Bob arena 3 -60 3"), "[Bob title]");
    }

    /** remember-position false sends travel into that world to its spawn, while other worlds still return to the last position. */
    @Test
    void rememberPositionPerWorld() {
        flat("arena", "farm");
        run("join Alex", "tp Alex arena 20 -60 30", "tp Alex farm 20 -60 30", "tp Alex world 0 64 0",
                "/worlds set arena remember-position false");
        List<String> out = run("Alex /worlds tp arena", "tick 20", "show Alex location", "Alex /worlds tp farm", "tick 20",
                "show Alex location");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "Alex at farm 20.0 -60.0 30.0");
    }

    /** A target in lava moves to a safe neighbour within teleport.safe-radius; with radius 0 the player is offered the spawn. */
    @Test
    void safeLandingWithinRadius() {
        flat("arena");
        run("join Alex", "tp Alex arena 20 -60 30", "tp Alex world 0 64 0");
        Bukkit.getWorld("arena").getBlockAt(20, -60, 30).setType(Material.LAVA);
        assertShown(run("Alex /worlds tp arena", "tick 20", "show Alex location"), "Alex at arena 19.5 -60.0 29.5");
        config("teleport.safe-radius", "0");
        List<String> out = run("tp Alex arena 20 -60 30", "tp Alex world 0 64 0", "Alex /worlds tp arena", "tick 20");
        assertShown(out, "[Alex] No safe spot was found in arena.");
        assertShown(out, "Go to its spawn instead?");
        assertShown(run("vdialog Alex yes", "tick 20", "show Alex location"), "Alex at arena 8.5 -60.0 8.5");
    }
}
