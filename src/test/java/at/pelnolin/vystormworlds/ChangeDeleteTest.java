package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** `/worlds delete` and `/worlds regen`: typed confirmations, backups and fresh terrain. */
class ChangeDeleteTest extends ServerTest {
    /** The backup folders whose names start with prefix. */
    List<Path> backups(String prefix) throws IOException {
        if (!Files.isDirectory(data().resolve("backups"))) return List.of();
        try (Stream<Path> files = Files.list(data().resolve("backups"))) {
            return files.filter(p -> Files.isDirectory(p) && p.getFileName().toString().startsWith(prefix)).toList();
        }
    }

    void createArenaAndBeta() {
        run("tick 2", "join Steve op", "/worlds create arena flat", "/worlds create beta seed:7", "tick 40");
    }

    /** A player confirms the delete by typing the name, the console by repeating it; each world goes to a backup with its manifest. */
    @Test
    void deleteKeepsBackup() throws IOException {
        createArenaAndBeta();
        List<String> out = run("Steve /worlds delete arena", "vdialog Steve text arena", "tick 20",
                "/worlds delete beta beta", "tick 20");
        assertShown(out, "[Steve] Deleted arena. A backup was kept");
        assertShown(out, "[console] Deleted beta. A backup was kept");
        String registry = registry();
        for (String world : List.of("arena", "beta")) {
            assertNull(Bukkit.getWorld(world));
            assertFalse(Files.exists(folder(world)));
            assertFalse(registry.contains(world + ":"));
            Path backup = backups(world + "-deleted-").getFirst();
            assertTrue(Files.isRegularFile(backup.resolve("level.dat")));
            assertTrue(Files.readString(Path.of(backup + ".yml")).contains("name: " + world));
        }
    }

    /** With delete.backup switched off in the config editor the world is erased without a backup. */
    @Test
    void deleteWithoutBackupErases() throws IOException {
        createArenaAndBeta();
        List<String> out = run("/vadmin config VystormWorlds set delete.backup false", "tick 2",
                "/worlds delete arena arena", "tick 20");
        assertShown(out, "[console] Deleted arena.");
        assertNotShown(out, "backup was kept");
        assertFalse(Files.exists(folder("arena")));
        assertTrue(backups("").isEmpty());
    }

    /** A mistyped name, a missing repeated name, a server world and an unknown world leave everything in place. */
    @Test
    void deleteRefusals() throws IOException {
        createArenaAndBeta();
        List<String> out = run("Steve /worlds delete arena", "vdialog Steve text arna", "tick 20",
                "/worlds delete beta", "/worlds delete world world", "/worlds delete nope nope", "tick 20");
        assertShown(out, "[Steve] The typed name did not match arena; nothing was done.");
        assertShown(out, "[console] To delete beta, repeat its name: /worlds delete beta beta");
        assertShown(out, "[console] world is one of the server's own worlds");
        assertShown(out, "[console] Unknown world: nope");
        assertNotShown(out, "Deleting");
        assertTrue(Files.exists(folder("arena")) && Files.exists(folder("beta")));
        assertTrue(Bukkit.getWorld("arena") != null && backups("").isEmpty());
    }

    /** Regeneration archives the old terrain, builds it anew and keeps, replaces or draws the seed as asked. */
    @Test
    void regenerateArchivesAndRebuilds() throws IOException {
        createArenaAndBeta();
        run("/worlds create gamma void", "tick 40");
        long arenaSeed = Bukkit.getWorld("arena").getSeed();
        Bukkit.getWorld("arena").getBlockAt(3, -60, 3).setType(Material.DIAMOND_BLOCK);
        Bukkit.getWorld("gamma").getBlockAt(0, 63, 0).setType(Material.DIAMOND_BLOCK);
        List<String> out = run("Steve /worlds regen arena random", "vdialog Steve text arena", "tick 20",
                "/worlds regen beta 1234 beta", "/worlds regen gamma same gamma", "tick 20");
        assertShown(out, "[Steve] Regenerated arena.");
        assertShown(out, "[console] Regenerated beta.");
        assertShown(out, "[console] Regenerated gamma.");
        World arena = Bukkit.getWorld("arena");
        assertNotEquals(arenaSeed, arena.getSeed());
        assertEquals(Material.AIR, arena.getBlockAt(3, -60, 3).getType());
        assertEquals(1234L, Bukkit.getWorld("beta").getSeed());
        assertEquals(Material.STONE, Bukkit.getWorld("gamma").getBlockAt(0, 63, 0).getType());
        for (String world : List.of("arena", "beta", "gamma")) {
            assertTrue(Files.isDirectory(backups(world + "-regenerated-").getFirst().resolve("region")));
        }
        assertTrue(registry().contains("seed: '1234'"));
        // A custom-height void world is built again by the server at the next start; its settings stay.
        run("/worlds create deep void min-y:-64 height:512", "tick 5");
        assertShown(run("/worlds regen deep same deep", "tick 20"), "[console] deep was regenerated; it loads again after the next restart.");
        assertTrue(registry().contains("  deep:"));
    }

    /** A mistyped name, a console line without the name and a server world do not regenerate. */
    @Test
    void regenerateRefusals() throws IOException {
        createArenaAndBeta();
        Bukkit.getWorld("arena").getBlockAt(3, -60, 3).setType(Material.DIAMOND_BLOCK);
        List<String> out = run("Steve /worlds regen arena", "vdialog Steve text beta", "tick 20",
                "/worlds regen beta 99", "/worlds regen world same world", "tick 20");
        assertShown(out, "[Steve] The typed name did not match arena; nothing was done.");
        assertShown(out, "[console] To regenerate beta, repeat its name: /worlds regen beta 99 beta");
        assertShown(out, "[console] world is one of the server's own worlds");
        assertNotShown(out, "Regenerating");
        assertEquals(Material.DIAMOND_BLOCK, Bukkit.getWorld("arena").getBlockAt(3, -60, 3).getType());
        assertEquals(7L, Bukkit.getWorld("beta").getSeed());
        assertTrue(backups("").isEmpty());
    }
}
