/*
 * Tests of the /worlds admin queries, each driving the test server through run(), which takes
 * script lines (console commands, commands prefixed by a player name, join, tick, grant, tab and
 * so on) and returns the output lines that the assertions search. backups() and tab() turn files
 * and completion output into lists for exact checks, and twoWorlds() builds the two extra worlds
 * most tests query. Expected strings encode both the wording and the order of the output, so
 * changing a message or a sort order breaks these tests.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The admin queries of /worlds (info, backups, list, groups, generators, help), permissions, switches and completion. */
class QueryTest extends ServerTest {
    /** Names in the backups folder starting with the prefix. */
    List<String> backups(String prefix) throws IOException {
        // Files.list opens a directory stream that must be closed, hence the try block; it throws
        // if the backups folder does not exist yet.
        try (Stream<Path> files = Files.list(data().resolve("backups"))) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith(prefix)).toList();
        }
    }

    /** What a client lists when it asks for completions of the typed line (the last word partial), through the tab action. */
    List<String> tab(String sender, String line) {
        // Only the last output line is parsed: the text after the first ": " is split on ", ", so
        // "...: menu, tp" gives [menu, tp], and a line without ": " means no suggestions and gives
        // an empty list.
        String shown = run("tab " + sender + " /" + line).getLast();
        return shown.contains(": ") ? List.of(shown.substring(shown.indexOf(": ") + 2).split(", ")) : List.of();
    }

    /**
     * The 60 ticks after each create let that world finish loading, which the info and list tests
     * rely on when they expect the state "loaded".
     */
    void twoWorlds() {
        run("/worlds create arena flat", "tick 60", "/worlds create sky void", "tick 60");
    }

    /** `/worlds info [world]` shows a world's registered state and load, for a player their current world. */
    @Test
    void info() {
        run("join Steve op");
        twoWorlds();
        run("/worlds set sky pvp false");
        List<String> out = run("/worlds info arena", "/worlds info sky", "Steve /worlds info");
        // The seed is read back from worlds.yml because the test does not choose it; "generator:
        // -" is the expected output for a flat world that has no generator.
        assertShown(out, "[console] State: loaded, type: flat, seed: " + yaml("worlds.yml").getString("worlds.arena.seed") + ", generator: -");
        assertShown(out, "[console] State: loaded, type: void, seed: " + yaml("worlds.yml").getString("worlds.sky.seed"));
        assertShown(out, "monsters=true, animals=true, hunger=true, fly=false, keep-spawn-loaded=false, autoload=true, hidden=false");
        assertShown(out, "pvp=false");
        // The set command must also persist to worlds.yml, not just change the shown state.
        assertFalse(yaml("worlds.yml").getBoolean("worlds.sky.pvp"));
        // Without a world argument a player's info describes the world the player stands in, here
        // the main world.
        assertShown(out, "[Steve] World world (world)");
        assertShown(out, "[Steve] Players: 1,");
    }

    /** `/worlds info <world> backups <keep> apply` deletes the older -deleted- backups of that world only. */
    @Test
    void backupRetention() throws IOException {
        // Three create and delete cycles leave three deletion backups of arena; the 40 ticks let
        // each deletion finish before the next create reuses the name.
        for (int i = 0; i < 3; i++) run("/worlds create arena flat", "tick 60", "/worlds delete arena arena", "tick 40");
        run("/worlds create sky void", "tick 60", "/worlds delete sky sky", "tick 40");
        List<String> out = run("/worlds info arena backups 1", "tick 5");
        assertShown(out, "[console] Backups of arena to delete: arena-deleted-");
        // Each backup shows up as two entries, a .yml file and one other entry, so 6 names halve
        // to 3; without apply nothing was removed.
        assertEquals(3, backups("arena-deleted-").size() / 2);
        // With keep 1 and apply, two of the three backups go; arena is then recreated so that info
        // can report the one backup that remains.
        out = run("/worlds info arena backups 1 apply", "tick 10", "/worlds create arena", "tick 60", "/worlds info arena", "tick 5");
        assertShown(out, "Deleted 2 backups.");
        assertShown(out, "Backups: 0 from regeneration, 1 from deletion");
        assertEquals(1, backups("arena-deleted-").stream().filter(n -> n.endsWith(".yml")).count());
        assertEquals(1, backups("arena-deleted-").stream().filter(n -> !n.endsWith(".yml")).count());
        // sky's pair of files survives, which proves retention only touches the named world.
        assertEquals(2, backups("sky-deleted-").size());
    }

    /** Mistakes around info and backups: unknown world, bare console command, bad keep, mistyped name. */
    @Test
    void infoMistakes() throws IOException {
        run("join Steve op");
        twoWorlds();
        // sky is deleted twice, leaving two backups (four files); arena is unloaded to check the
        // unloaded state and the missing player line.
        run("/worlds delete sky sky", "tick 40", "/worlds create sky void", "tick 60", "/worlds delete sky sky", "tick 40",
                "/worlds unload arena");
        List<String> out = run("/worlds info nope", "/worlds info", "/worlds info arena", "/worlds info sky backups x",
                "Steve /worlds info sky backups 0 apply", "tick 5", "vdialog Steve text skyy", "tick 5");
        assertShown(out, "[console] Unknown world: nope");
        assertShown(out, "[console] Usage: /worlds info WORLD [backups KEEP [apply]]");
        assertShown(out, "[console] State: unloaded, type: flat");
        assertNotShown(out, "Players:");
        assertShown(out, "[console] Invalid value for backups: x");
        assertShown(out, "[Steve] The typed name did not match sky; nothing was done.");
        assertEquals(4, backups("sky-deleted-").size());
    }

    /** `/worlds list` (bare `/worlds` on the console) shows every registered world with its state; players also get buttons. */
    @Test
    void list() {
        run("join Steve op");
        twoWorlds();
        run("/worlds unload sky");
        List<String> out = run("/worlds list", "/vw", "Steve /worlds list");
        // On the console both /worlds list and the bare /vw print the list header; 5 counts world,
        // world_nether, world_the_end, arena and sky.
        assertEquals(2, out.stream().filter(l -> l.startsWith("[console] Worlds (5)")).count());
        assertShown(out, "[console] * arena (flat, group default) 0 players");
        assertShown(out, "[console] - sky (void, group default) unloaded");
        // Players get extra load figures and buttons, which the test output renders as [label]
        // followed by the command in brackets.
        assertShown(out, "[Steve] * arena (flat, group default) 0 players, 1 chunks, 0 entities [tp] (/worlds tp arena)");
        assertShown(out, "[info] (/worlds info sky) [load] (/worlds load sky)");
        assertShown(out, "[Steve] [create] (/worlds create) [import] (/worlds import)");
    }

    /** `/worlds groups` lists each group with its worlds; `preview` compares parts without changing the config. */
    @Test
    void groups() throws IOException {
        twoWorlds();
        // The config is captured before the commands to prove afterwards that preview never writes
        // it.
        String config = Files.readString(data().resolve("config.yml"));
        List<String> out = run("/worlds set sky group skyblock", "/worlds groups", "/worlds groups preview inventory ender-chest",
                "/worlds groups preview inventory pockets");
        assertShown(out, "[console] Groups (separated: )");
        // The trailing newline pins the end of the default line, so sky must not appear in it.
        assertShown(out, "[console]  default: arena, world, world_nether, world_the_end\n");
        assertShown(out, "[console]  skyblock: sky");
        assertEquals("skyblock", yaml("worlds.yml").getString("worlds.sky.group"));
        // Nothing is separated at first, so the preview of inventory and ender-chest adds both and
        // removes none.
        assertShown(out, "Separated parts would be: inventory, ender-chest. Added: inventory, ender-chest. Removed: ");
        assertShown(out, "[console] Invalid value for groups.separate: pockets");
        assertEquals(config, Files.readString(data().resolve("config.yml")));
    }

    /** `/worlds generators` lists the example plugin's preset and its plugin generator. */
    @Test
    void generators() {
        List<String> out = run("tick 1", "/worlds generators");
        assertShown(out, "[console] Generators (2):");
        assertShown(out, "[console]  Example terraces - generator:preset:example:terraces");
        assertShown(out, "[console]  WorldsExample - plugin generator:WorldsExample");
    }

    /** `/worlds help` gives the player part to everyone and the admin part to admins; unknown words get it too. */
    @Test
    void help() {
        // An unknown subcommand also prints the help, which is why Alex's header appears twice
        // below.
        List<String> out = run("join Steve op", "join Alex", "Alex /worlds help", "Alex /worlds nope");
        assertShown(out, "[Alex] /worlds spawn go to the spawn of this world");
        assertNotShown(out, "Admin commands:");
        assertEquals(2, out.stream().filter(l -> l.equals("[Alex] Worlds - commands:")).count());
        out = run("Steve /worlds help");
        assertShown(out, "[Steve] /worlds favorite [WORLD] and /worlds favorites mark and show favorite worlds");
        // The admin section must follow directly after the header line for admins.
        assertShown(out, "[Steve] Admin commands:\n[Steve] /worlds admin admin menu");
    }

    /** The use and admin nodes decide who may run what, also after grant and revoke. */
    @Test
    void permissions() {
        run("join Steve op", "join Alex");
        twoWorlds();
        // Alex holds neither admin nor any extra node: list and info are refused, sending Steve
        // fails on permission, and only Alex's own teleport to sky succeeds.
        List<String> out = run("Alex /worlds list", "Alex /worlds info arena", "Alex /worlds tp arena Steve", "tick 20",
                "Alex /worlds tp sky", "tick 20", "show Steve location", "show Alex location");
        assertEquals(2, out.stream().filter(l -> l.equals("[Alex] You may not use this command.")).count());
        assertShown(out, "[Alex] You do not have permission to do that.");
        assertShown(out, "[show] Steve at world ");
        assertShown(out, "[show] Alex at sky ");
        // After the admin grant, info and sending others work; after vystormworlds.use is revoked,
        // tp is refused and "/worlds arena" falls back to the help, so Alex stays in sky.
        out = run("grant Alex vystormworlds.admin", "Alex /worlds info arena", "Alex /worlds tp arena Steve", "tick 20",
                "show Steve location", "revoke Alex vystormworlds.use", "Alex /worlds tp arena", "Alex /worlds arena", "tick 20",
                "show Alex location");
        assertShown(out, "[Alex] World arena (arena)");
        assertShown(out, "[Alex] Sent Steve to arena.");
        assertShown(out, "[show] Steve at arena ");
        assertShown(out, "[Alex] You may not use this command.");
        assertShown(out, "[Alex] Worlds - commands:");
        assertShown(out, "[show] Alex at sky ");
    }

    /** Switched-off features refuse their commands and drop them from completion; others keep working. */
    @Test
    void featureSwitches() throws IOException {
        run("join Steve op", "join Alex");
        twoWorlds();
        Path file = data().resolve("config.yml");
        // The replacements match the default config.yml text exactly; if its layout changes they
        // silently do nothing and the refusal count below fails.
        Files.writeString(file, Files.readString(file).replace("selector:\n  enabled: true", "selector:\n  enabled: false")
                .replace("favorites:\n  enabled: true", "favorites:\n  enabled: false")
                .replace("return-to-last-position: true", "return-to-last-position: false"));
        List<String> out = run("/worlds reload", "Alex /worlds", "Alex /worlds arena", "Alex /worlds tp arena", "Alex /worlds spawn",
                "Alex /worlds favorite", "Alex /worlds favorites", "Alex /worlds arrival spawn", "tick 20", "show Alex location");
        // All seven commands sent by Alex, from the bare /worlds to arrival spawn, must be
        // refused, and Alex must not move.
        assertEquals(7, out.stream().filter(l -> l.equals("[Alex] That feature is switched off in the config.")).count());
        assertShown(out, "[show] Alex at world ");
        // Features that stay on still work: the arrival title setting, and an admin sending Alex
        // to arena.
        out = run("Alex /worlds arrival title off", "Steve /worlds tp arena Alex", "tick 20", "show Alex location");
        assertShown(out, "[Alex] Arrival title: off");
        assertShown(out, "[show] Alex at arena ");
        // With the selector and favorites off, completion starts with visit, leave and then world
        // names, and nothing starting with "f" is offered.
        assertEquals(List.of("visit", "leave", "arena"), tab("Alex", "worlds ").subList(0, 3));
        assertEquals(List.of(), tab("Alex", "worlds f"));
    }

    /** Completion offers each sender only the subcommands, worlds and players they may use. */
    @Test
    void completion() {
        run("join Steve op", "join Alex");
        twoWorlds();
        run("/worlds set sky hidden true");
        // A plain player gets the player subcommands followed by the worlds; sky is hidden, so it
        // is left out.
        assertEquals(List.of("menu", "tp", "spawn", "arrival", "favorite", "favorites", "visit", "leave", "arena", "world",
                "world_nether", "world_the_end"), tab("Alex", "worlds "));
        assertTrue(tab("Steve", "worlds ").containsAll(List.of("menu", "list", "info", "groups", "generators", "arena")));
        assertTrue(tab("console", "worlds ").containsAll(List.of("tp", "list", "info")));
        assertFalse(tab("console", "worlds ").contains("spawn"));
        // The alias completes by prefix, so "a" matches the admin subcommand and the arena world.
        assertEquals(List.of("admin", "arena"), tab("console", "vw a"));
        assertEquals(List.of("arena", "world", "world_nether", "world_the_end"), tab("Alex", "worlds tp "));
        assertTrue(tab("Steve", "worlds tp ").contains("sky"));
        // Alex may not send other players, so no player names follow a world.
        assertEquals(List.of(), tab("Alex", "worlds tp arena "));
        assertEquals(List.of("Steve", "Alex"), tab("Steve", "worlds tp arena "));
        // info is admin-only, so Alex gets no world names for it.
        assertEquals(List.of(), tab("Alex", "worlds info "));
        assertEquals(List.of("sky"), tab("Steve", "worlds info s"));
        assertEquals(List.of("world", "world_nether", "world_the_end", "arena"), tab("Alex", "worlds favorite "));
        assertEquals(List.of("spawn", "last", "title"), tab("Alex", "worlds arrival "));
        assertEquals(List.of("on", "off"), tab("Alex", "worlds arrival title "));
        run("grant Alex vystormworlds.admin");
        assertTrue(tab("Alex", "worlds ").containsAll(List.of("list", "info", "generators")));
        assertEquals(List.of("sky"), tab("Alex", "worlds info s"));
    }
}
