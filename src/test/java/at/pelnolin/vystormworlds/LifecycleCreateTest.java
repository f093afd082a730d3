/*
 * Drives /worlds create through run() as the console or a joined player and checks each outcome in
 * three places: the chat lines, the files under the server and the live Bukkit worlds, with
 * registry() giving the stored entries as text. The custom-height test also restarts the server,
 * because that world appears only on the next start. The refusal test sends fifteen bad commands
 * in one run and then checks that none of them left a world or a folder.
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
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;

/** `/worlds create` in its forms: options, companions, generators, custom heights, retries and the dialog. */
class LifecycleCreateTest extends ServerTest {
    /** A player and the console create worlds with options and companions: folders, entries, links and the spawn search. */
    @Test
    void createWithOptionsAndCompanions() throws IOException {
        // Steve's command combines seed, group and both companion options, while the console makes
        // a flat world without structures, so each option can be checked on its own world.
        List<String> out = run("tick 2", "join Steve op", "Steve /worlds create arena seed:42 group:games with-nether +end",
                "/worlds create beta flat structures:false", "tick 40");
        assertShown(out, "[Steve] Creating arena...");
        assertShown(out, "[Steve] Created arena (normal, seed 42). Companions: arena_nether, arena_the_end. [tp] (/worlds tp arena)");
        assertShown(out, "[Steve] Searching a safe spawn in arena...");
        assertShown(out, "[Steve] Spawn of arena found at");
        assertShown(out, "[console] Created beta (flat, seed");
        assertShown(out, "[console] Spawn of beta found at");
        for (String world : List.of("arena", "arena_nether", "arena_the_end", "beta")) {
            // The world name is the assertion message, so a failure says which folder lacks
            // level.dat.
            assertTrue(Files.isRegularFile(folder(world).resolve("level.dat")), world);
        }
        assertEquals(42L, Bukkit.getWorld("arena").getSeed());
        assertEquals(World.Environment.NETHER, Bukkit.getWorld("arena_nether").getEnvironment());
        assertFalse(Bukkit.getWorld("beta").canGenerateStructures());
        String registry = registry();
        // The text is matched with its exact indentation, so the links must sit nested under
        // arena's entry.
        assertTrue(registry.contains("    links:\n      nether: arena_nether\n      end: arena_the_end"));
        assertTrue(registry.contains("group: games") && registry.contains("type: flat"));
    }

    /** Both generator forms build the example plugin's terraces and are stored as given; its biome provider gives a world its biomes. */
    @Test
    void createWithGenerators() throws IOException {
        // Three spellings are tried: a plugin generator with an id, the short g: prefix with a
        // preset, and a biome provider alone.
        List<String> out = run("tick 2", "/worlds generators", "/worlds create terra generator:WorldsExample:steps",
                "/worlds create hills g:preset:example:terraces", "/worlds create bands biomes:WorldsExample", "tick 20");
        assertShown(out, "Example terraces - generator:preset:example:terraces");
        assertShown(out, "[console] Created terra (normal");
        assertShown(out, "[console] Created hills (normal");
        assertShown(out, "[console] Created bands (normal");
        assertEquals(Biome.DESERT, Bukkit.getWorld("bands").getBiome(70, 64, 0));
        // Both terraces worlds have grass at y 72 at x 0 and at y 76 at x 16, a rise of 4 blocks
        // across 16, and the spawn at 73 stands on the lower grass.
        for (String world : List.of("terra", "hills")) {
            World w = Bukkit.getWorld(world);
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(0, 72, 0).getType());
            assertEquals(Material.GRASS_BLOCK, w.getBlockAt(16, 76, 0).getType());
            assertEquals(73, w.getSpawnLocation().getBlockY());
        }
        String registry = registry();
        // Each generator is stored as typed, not rewritten to another form.
        assertTrue(registry.contains("generator: WorldsExample:steps") && registry.contains("generator: preset:example:terraces"));
    }

    /** A custom build height writes the data pack; the world appears with that height after a restart. */
    @Test
    void customHeightOnNextStart() throws IOException {
        List<String> out = run("tick 2", "/worlds create tall min-y:-128 height:512", "tick 5");
        // A min-y of -128 plus a height of 512 gives the top of 384 named in the reply.
        assertShown(out, "[console] tall is prepared with build height -128 to 384; the server creates it on the next restart.");
        Path pack = server().resolve("world/datapacks/vystormworlds/data/vystormworlds");
        assertTrue(Files.readString(pack.resolve("dimension_type/tall.json")).contains("-128"));
        assertTrue(Files.isRegularFile(pack.resolve("dimension/tall.json")));
        // Before the restart the world exists only as data pack files, not as a loaded world.
        assertNull(WorldManager.loaded("tall"));
        restart();
        out = run("tick 2", "/worlds info tall");
        // After the restart the same bounds show in info and on the loaded world.
        assertShown(out, "height: -128..384");
        World tall = WorldManager.loaded("tall");
        assertEquals(-128, tall.getMinHeight());
        assertEquals(384, tall.getMaxHeight());
    }

    /** `retry-nether` and `retry-end` add the missing companion to an existing world and link it. */
    @Test
    void retryCompanions() throws IOException {
        // Both worlds are first made without companions so that retry-nether and retry-end have
        // one to add.
        List<String> out = run("tick 2", "/worlds create arena", "/worlds create beta", "tick 20",
                "/worlds create arena retry-nether", "/worlds create beta retry-end", "tick 5");
        assertShown(out, "[console] Loaded arena_nether.");
        assertShown(out, "[console] Loaded beta_the_end.");
        assertEquals(World.Environment.THE_END, Bukkit.getWorld("beta_the_end").getEnvironment());
        String registry = registry();
        assertTrue(registry.contains("nether: arena_nether") && registry.contains("end: beta_the_end"));
    }

    /** `/worlds create` without arguments opens the dialog for a player; its answer creates the world. */
    @Test
    void createDialog() throws IOException {
        List<String> out = run("tick 2", "join Steve op", "Steve /worlds create",
                "vdialog Steve button 1 name=plains type=flat nether=true group=farm", "tick 20");
        assertShown(out, "[Steve] [dialog] Create a world");
        // The generator input offers the default, the preset and the plugin, the same choices
        // /worlds generators lists.
        assertShown(out, "input generator \"Generator\" (option) = none [none=Default, preset:example:terraces=Preset: Example terraces, WorldsExample=Plugin: WorldsExample]");
        assertShown(out, "[Steve] Created plains (flat, seed");
        assertNotNull(Bukkit.getWorld("plains_nether"));
        assertTrue(registry().contains("nether: plains_nether") && registry().contains("group: farm"));
    }

    /** Bad names, taken names, bad options and bad heights are refused before anything is made; so are wrong retries. */
    @Test
    void createRefusals() throws IOException {
        // arena is made as a nether world, so the later retry-nether on it is refused.
        run("tick 2", "/worlds create arena nether", "tick 5");
        // stale is an empty world folder, x8_nether takes the name x8's companion needs, and attic
        // sits beside the server with a level.dat, so each clashes with a name below.
        Files.createDirectories(folder("stale"));
        Files.createDirectories(folder("x8_nether"));
        Files.createDirectories(server().resolve("attic/region"));
        Files.writeString(server().resolve("attic/level.dat"), "seed: 12\n");
        // Fifteen commands, each breaking one rule: no name, a bad name, taken names and folders,
        // a bad option or group, heights that are unaligned, mixed with companions or a preset, or
        // given alone, a missing generator plugin, and wrong retries.
        List<String> out = run("/worlds create", "/worlds create Bad!", "/worlds create arena", "/worlds create stale",
                "/worlds create attic seed:99", "/worlds create x1 weird", "/worlds create x2 group:Bad!", "/worlds create x3 min-y:-100 height:512",
                "/worlds create x4 min-y:-64 height:384 with-nether", "/worlds create x5 min-y:-64",
                "/worlds create x6 min-y:0 height:256 generator:preset:example:terraces",
                "/worlds create x7 generator:NoSuchPlugin", "/worlds create arena retry-nether",
                "/worlds create nope retry-end", "/worlds create x8 with-nether", "tick 5");
        assertShown(out, "[console] Usage: /worlds create WORLD [TYPE]");
        assertShown(out, "[console] Invalid world name: Bad!.");
        assertShown(out, "[console] A world named arena already exists.");
        assertShown(out, "[console] A folder named stale already exists");
        assertShown(out, "[console] A folder named attic already exists on the server; choose another name or import it.");
        // The refused attic folder is left in place.
        assertTrue(Files.isDirectory(server().resolve("attic/region")));
        assertShown(out, "[console] Unknown or invalid option: weird");
        assertShown(out, "[console] Invalid group name.");
        // -100 is not a multiple of 16, as -100 / 16 = -6.25, while 512 is.
        assertShown(out, "[console] min-y and height must be multiples of 16: min-y:-100 height:512");
        assertShown(out, "[console] A custom build height cannot be combined with nether or end companions.");
        assertShown(out, "[console] Give both min-y and height, or neither.");
        assertShown(out, "[console] A custom build height cannot be combined with a preset generator");
        // x7 is refused with a load error, and the loop below still finds no folder for it.
        assertShown(out, "[console] x7 could not be loaded: generator plugin NoSuchPlugin is not installed or not enabled");
        assertShown(out, "[console] Nether and end companions can only be made for a normal overworld");
        assertShown(out, "[console] Unknown world: nope");
        assertShown(out, "[console] A folder named x8_nether already exists");
        // arena_nether in the list checks that the refused retry made nothing.
        for (String world : List.of("attic", "x1", "x2", "x3", "x4", "x5", "x6", "x7", "x8", "arena_nether")) {
            assertNull(Bukkit.getWorld(world), world);
            assertFalse(Files.exists(folder(world)), world);
        }
        // No refused height request wrote the data pack folder.
        assertFalse(Files.exists(server().resolve("world/datapacks")));
    }
}
