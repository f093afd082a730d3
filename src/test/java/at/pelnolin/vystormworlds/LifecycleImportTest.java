/*
 * Tests bringing worlds into the registry and taking them out of memory: importing folders found
 * on disk, restoring a world from its deletion backup, and loading and unloading. worldFolder()
 * builds a world folder whose level.dat holds only a seed line, and stamp() finds the backup a
 * console delete left behind. Each test runs commands through run() and compares the replies with
 * the live Bukkit worlds, the folders and registry(); the refusal tests check that nothing moved.
 */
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
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** `/worlds import` of folders and backups, `/worlds load` and `/worlds unload`. */
class LifecycleImportTest extends ServerTest {
    /** A world folder with a level.dat (holding the seed) and its region folder under dir. */
    void worldFolder(Path dir, String region, long seed) throws IOException {
        // region may be a nested path such as DIM-1/region, the old nether layout;
        // createDirectories makes every missing level.
        Files.createDirectories(dir.resolve(region));
        Files.writeString(dir.resolve("level.dat"), "seed: " + seed + "\n");
    }

    /** Folders beside the server are listed and imported with their own data; the old layout moves into place. */
    @Test
    void importFolders() throws IOException {
        run("tick 2");
        // mesa sits in the worlds folder, oldmap and caves beside the server, caves with only the
        // old DIM-1 region.
        worldFolder(folder("mesa"), "region", 7);
        worldFolder(server().resolve("oldmap"), "region", 99);
        worldFolder(server().resolve("caves"), "DIM-1/region", 5);
        List<String> out = run("join Steve op", "Steve /worlds import", "/worlds import mesa group:desert",
                "/worlds import oldmap", "/worlds import caves", "tick 5");
        // Steve's bare import lists the three folders and suggests caves as nether from its
        // layout.
        assertShown(out, "[Steve] World folders to import (3):");
        assertShown(out, "[Steve]  caves (nether, old folder layout) [import] (/worlds import caves nether)");
        assertShown(out, "[Steve]  mesa (normal) [import] (/worlds import mesa normal)");
        assertShown(out, "[console] Imported mesa.");
        assertShown(out, "[console] Imported oldmap.");
        assertShown(out, "[console] Imported caves.");
        // The seeds 7 and 99 come from the level.dat lines written above.
        assertEquals(7L, Bukkit.getWorld("mesa").getSeed());
        assertEquals(99L, Bukkit.getWorld("oldmap").getSeed());
        assertEquals(org.bukkit.World.Environment.NETHER, Bukkit.getWorld("caves").getEnvironment());
        // Import moves oldmap away from the server root, and caves' region ends up at the top of
        // its folder.
        assertFalse(Files.exists(server().resolve("oldmap")));
        assertTrue(Files.isDirectory(folder("caves").resolve("region")));
        assertTrue(registry().contains("  oldmap:\n") && registry().contains("group: desert"));
        // With all three imported nothing is left to list.
        assertShown(run("/worlds import"), "[console] No world folders");
    }

    /** A world deleted from the console comes back from its backup with its settings. */
    @Test
    void restoreFromBackup() throws IOException {
        // The console deletes arena, which leaves the backup that stamp() finds.
        run("tick 2", "/worlds create arena flat group:games", "tick 20", "/worlds delete arena arena", "tick 20");
        assertFalse(Files.exists(folder("arena")));
        List<String> out = run("/worlds import arena backup:" + stamp("arena"), "tick 20");
        assertShown(out, "[console] Restored arena from its backup.");
        assertTrue(Files.isRegularFile(folder("arena").resolve("level.dat")));
        assertTrue(registry().contains("  arena:\n") && registry().contains("group: games"));
        // The restored entry keeps group games, and the world can then be loaded.
        assertShown(run("/worlds load arena"), "[console] Loaded arena.");
    }

    /** The stamp of the newest deletion backup of the world. */
    String stamp(String world) throws IOException {
        try (Stream<Path> files = Files.list(server().resolve("plugins/VystormWorlds/backups"))) {
            // For a file named arena-deleted-S the prefix is 5 + 9 = 14 characters, so substring
            // returns S; name order picks the last stamp, and the .yml files beside the backups
            // are skipped.
            return files.map(p -> p.getFileName().toString()).filter(n -> n.startsWith(world + "-deleted-") && !n.endsWith(".yml"))
                    .sorted().toList().getLast().substring(world.length() + "-deleted-".length());
        }
    }

    /** Unknown folders, folders that need a rename and wrong or taken backups are refused. */
    @Test
    void importRefusals() throws IOException {
        // arena is deleted so a backup stamp exists; beta stays as a taken name.
        run("tick 2", "/worlds create arena", "/worlds create beta", "tick 20", "/worlds delete arena arena", "tick 20");
        // OldMap has capitals, so the lower-case import below finds it but asks for a rename.
        worldFolder(server().resolve("OldMap"), "region", 1);
        String stamp = stamp("arena");
        // The arena stamp is offered to beta, whose name is taken, and yesterday is not a stamp of
        // arena.
        List<String> out = run("/worlds import nope", "/worlds import oldmap", "/worlds import beta backup:" + stamp,
                "/worlds import arena backup:yesterday", "tick 5");
        assertShown(out, "[console] No importable world folder named nope.");
        assertShown(out, "[console] oldmap could not be loaded: rename the folder OldMap to oldmap (lower case) first");
        assertShown(out, "[console] A world named beta already exists.");
        assertShown(out, "[console] The backup of arena cannot be restored.");
        assertNull(Bukkit.getWorld("oldmap"));
        assertTrue(Files.isDirectory(server().resolve("OldMap")));
        // Neither arena nor oldmap reached the registry.
        assertFalse(registry().contains("  arena:\n") || registry().contains("oldmap"));
    }

    /** Unloading asks first while players are inside; after the confirmation they are in the main world; load brings it back. */
    @Test
    void loadAndUnload() throws IOException {
        run("tick 2", "join Steve op", "join Alex", "/worlds create arena", "/worlds create beta", "tick 20");
        // beta is empty, so it unloads and loads at once; arena holds both players, so the console
        // is told to add confirm and Steve gets a dialog.
        List<String> out = run("/worlds unload beta", "/worlds load beta", "tp Steve arena 0 80 0", "tp Alex arena 5 80 5",
                "/worlds unload arena", "Steve /worlds unload arena", "vdialog Steve yes", "tick 2");
        assertShown(out, "[console] Unloaded beta.");
        assertShown(out, "[console] Loaded beta.");
        assertShown(out, "[console] 2 players are in arena. Run /worlds unload arena confirm to unload anyway.");
        assertShown(out, "[Steve]   2 players are in arena; they will be moved out. Unload anyway?");
        assertShown(out, "[Alex] You were moved out of arena because it is being changed.");
        assertShown(out, "[Steve] Unloaded arena.");
        assertNull(Bukkit.getWorld("arena"));
        assertNotNull(Bukkit.getWorld("beta"));
        // Alex lands in the server's first world, and arena's folder stays on disk.
        assertEquals(Bukkit.getWorlds().getFirst(), Bukkit.getServer().getPlayerExact("Alex").getWorld());
        assertTrue(Files.isRegularFile(folder("arena").resolve("level.dat")));
        // The audit log is named by the current year and month and records Steve and the finished
        // command.
        String audit = Files.readString(server().resolve("plugins/VystormWorlds/log/" + YearMonth.now() + ".log"));
        assertTrue(audit.contains("Steve(") && audit.contains("arena DONE /worlds unload arena"));
    }

    /** Unknown, loaded, unloaded and server worlds and a mistyped confirmation are answered without change. */
    @Test
    void loadUnloadRefusals() {
        // Each line breaks one rule: unknown, already loaded, no name, a server world, yes in
        // place of confirm, and not loaded.
        List<String> out = run("tick 2", "/worlds create arena", "tick 20", "/worlds load nope", "/worlds load arena",
                "/worlds load", "/worlds unload world", "/worlds unload arena yes", "/worlds unload nope");
        assertShown(out, "[console] Unknown world: nope");
        assertShown(out, "[console] The world arena is already loaded.");
        assertShown(out, "[console] Usage: /worlds load WORLD");
        assertShown(out, "[console] world is one of the server's own worlds");
        assertShown(out, "[console] Usage: /worlds unload WORLD [confirm]");
        assertShown(out, "[console] The world nope is not loaded.");
        assertNotNull(Bukkit.getWorld("arena"));
        assertNotNull(Bukkit.getWorld("world"));
    }
}
