/* Portals between the worlds of a family, /worlds link, unlinked portals, entity portals and the VystormPortals sync. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

class RulesPortalTest extends RulesTest {
    void lobby() {
        run("/worlds create lobby flat with-nether with-end", "tick 100", "join Alex");
    }

    /** A nether portal in a family world leads to its _nether at an eighth of the coordinates, an end portal to its _the_end; both lead back. */
    @Test
    void familyPortalsLeadToCompanions() {
        lobby();
        List<String> out = run("tp Alex lobby 800 -60 -160", "portal Alex nether", "portal Alex nether",
                "tp Alex lobby 5 -60 5", "portal Alex end", "portal Alex end");
        assertShown(out, "Alex is at lobby_nether 100.0 1.0 -20.0");
        assertShown(out, "Alex is at lobby 800.0 1.0 -160.0");
        assertShown(out, "Alex is at lobby_the_end 100.5 49.0 0.5");
        assertShown(out, "Alex is at lobby 8.5 -60.0 8.5");
    }

    /** An unlinked portal keeps vanilla travel unless portals.unlinked is block; a companion that is not loaded refuses the trip. */
    @Test
    void unlinkedAndUnloadedPortals() {
        lobby();
        flat("arena");
        config("portals.unlinked", "blok");
        assertShown(run("tp Alex arena 80 -60 80", "portal Alex end"), "Alex is at world_the_end");
        config("portals.unlinked", "block");
        List<String> out = run("tp Alex arena 80 -60 80", "portal Alex end", "/worlds unload lobby_nether", "tp Alex lobby 5 -60 5",
                "portal Alex nether");
        assertShown(out, "[Alex actionbar] This portal leads nowhere.");
        assertShown(out, "[Alex] The world lobby_nether is not loaded.");
        assertEquals("lobby", player("Alex").getWorld().getName());
    }

    /** Entities in a family world's portals travel like players, onto an end platform built for them; an unloaded target cancels. */
    @Test
    void entityPortals() {
        lobby();
        World end = Bukkit.getWorld("lobby_the_end");
        end.getBlockAt(100, 48, 0).setType(Material.AIR);
        List<String> out = run("entity-portal lobby 800 -60 -160 nether", "entity-portal lobby 5 -60 5 end");
        assertShown(out, "animal is at lobby_nether 100.0 1.0 -20.0");
        assertShown(out, "animal is at lobby_the_end 100.5 49.0 0.5");
        assertEquals(Material.OBSIDIAN, end.getBlockAt(100, 48, 0).getType());
        assertShown(run("/worlds unload lobby_the_end", "entity-portal lobby 5 -60 5 end"), "portal travel of animal cancelled, stays at lobby 5.0 -60.0 5.0");
    }

    /** Loaded family links are written into VystormPortals' world-links and taken out again when the plugin is disabled. */
    @Test
    void vystormPortalsSyncAndRestore() {
        lobby();
        World lobby = Bukkit.getWorld("lobby");
        World nether = Bukkit.getWorld("lobby_nether");
        List<String> out = run("portals-links");
        assertShown(out, lobby.getUID() + ".nether = lobby_nether");
        assertShown(out, lobby.getUID() + ".end = lobby_the_end");
        assertShown(out, nether.getUID() + ".overworld = lobby");
        PluginManager plugins = Bukkit.getServer().getPluginManager();
        plugins.disablePlugin(plugins.getPlugin("VystormWorlds"));
        assertNotShown(run("portals-links"), " = ");
    }
}
