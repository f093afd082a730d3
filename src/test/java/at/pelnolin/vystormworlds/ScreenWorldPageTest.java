/*
 * Drives the per-world edit page through its two front ends: panel commands, where edits are
 * staged until applied, and chest clicks answered with vdialog, where each control saves at once.
 * worlds() and steveInArena() provide two worlds, an op and a second player, plus a position and
 * held item from which spawn, border centre and icon are taken. entry() reads a world's section of
 * worlds.yml, so each test can compare what reached the file. The tests cover settings, the
 * actions, the nether and end choices, and mistaken input that must leave the file unchanged.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The world page (/worlds edit), as a core panel (staged edits) and as the chest menu (saved at once). */
class ScreenWorldPageTest extends ServerTest {

    /** Worlds arena (flat, border 200) and mine; Steve (op) and Alex are online in world. */
    private void worlds() {
        // arena is flat and mine is void, and arena gets a border of 200. Steve joins as op to do
        // the editing, and Alex is the player the send actions move.
        run("/worlds create arena flat", "/worlds create mine void", "tick 60", "/worlds set arena border 200",
                "join Steve op", "join Alex");
    }

    /** Steve stands in arena at 3 -60 4 holding a diamond block. */
    private void steveInArena() {
        run("tp Steve arena 3 -60 4");
        // The diamond block in hotbar slot 0 is what the icon-from-hand controls store as
        // icon=diamond_block. The position 3 -60 4 becomes the spawn and the border centre 3 4.
        Bukkit.getServer().getPlayerExact("Steve").getInventory().setItem(0, new ItemStack(Material.DIAMOND_BLOCK));
    }

    /** The world's worlds.yml entry as text, or "null". */
    @SuppressWarnings("unchecked")
    private String entry(String world) throws IOException {
        // The whole file is parsed on each call, so the result reflects the last save.
        // String.valueOf turns a world with no entry into the text null, which the deletion checks
        // compare against.
        Map<String, Object> all = new Yaml().load(Files.readString(server().resolve("plugins/VystormWorlds/worlds.yml")));
        return String.valueOf(((Map<String, Object>) all.get("worlds")).get(world));
    }

    /** Panel: edits on every tab are staged, copied as /worlds set lines, applied together or discarded. */
    @Test
    void panelStagesEdits() throws IOException {
        worlds();
        steveInArena();
        // One staged edit per tab: pvp, game mode, display name, icon from hand, price, player
        // limit, border size, border centre, border event and reset schedule.
        run("Steve /worlds edit arena", "vpanel Steve tab page-tabs rules", "vpanel Steve set set-pvp false",
                "vpanel Steve set set-game-mode creative", "vpanel Steve tab page-tabs travel",
                "vpanel Steve set set-display-name <gold>Arena", "vpanel Steve press icon-hand",
                "vpanel Steve tab page-tabs access", "vpanel Steve set exact-price 7.25", "vpanel Steve set set-player-limit 5",
                "vpanel Steve tab page-tabs border", "vpanel Steve set set-border 400", "vpanel Steve press center-here",
                "vpanel Steve set set-border-event daily 12:00", "vpanel Steve tab page-tabs danger",
                "vpanel Steve set set-reset daily 04:00");
        // Together with the reset seed these make 11 pending changes. copy sends each one to chat
        // as a /worlds set line.
        List<String> out = run("vpanel Steve set set-reset-seed random", "vpanel Steve press copy");
        assertShown(out, "text pending-line \"11 pending changes: PvP: true -> false; Game mode: none -> creative");
        assertShown(out, "/worlds set arena icon diamond_block [copy]");
        assertShown(out, "/worlds set arena border-center 3 4 [copy]");
        assertShown(out, "11 commands sent to your chat.");
        // Staged edits are not saved yet, so the file still has pvp=true.
        assertShown(List.of(entry("arena")), "pvp=true");
        // The first apply is answered no, which leaves the edits pending. The second apply is
        // confirmed, and all 11 are saved together.
        out = run("vpanel Steve press apply", "vpanel Steve confirm no", "vpanel Steve press apply", "vpanel Steve confirm yes");
        assertShown(out, "Applied 11 changes to arena.");
        String saved = entry("arena");
        // Each staged value lands in the entry, with reset and border stored as nested maps.
        for (String part : List.of("display-name=<gold>Arena", "icon=diamond_block", "game-mode=creative", "pvp=false",
                "price=7.25", "player-limit=5", "reset={schedule=daily 04:00, seed=random}",
                "border={size=400, center=3 4, event=daily 12:00}")) assertShown(List.of(saved), part);
        // Discard drops the new hunger edit. No pending line is drawn after the discard message,
        // and the file equals the saved text.
        out = run("vpanel Steve tab page-tabs rules", "vpanel Steve set set-hunger false", "vpanel Steve press discard");
        assertShown(out, "Pending changes discarded.");
        assertNotShown(out.subList(out.indexOf("[Steve] Pending changes discarded."), out.size()), "pending-line");
        assertEquals(saved, entry("arena"));
    }

    /** Panel: go, send by picker, info, game rules, set spawn here, border event, clone, unload, load, regen, delete. */
    @Test
    void panelActions() throws IOException {
        worlds();
        // overview-go sends Steve to arena's spawn. overview-send with the player picker sends
        // Alex there. info writes to chat, and game-rules opens its own panel.
        List<String> out = run("Steve /worlds edit arena", "vpanel Steve press overview-go", "tick 5", "show Steve location",
                "Steve /worlds edit arena", "vpanel Steve press overview-send", "vpick Steve players Alex", "tick 5",
                "show Alex location", "vpanel Steve press info", "vpanel Steve press game-rules", "tick 1");
        assertShown(out, "Steve at arena 8.5 -60.0 8.5");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "The world details are in your chat.");
        assertShown(out, "[Steve] [panel gamerules] Game rules of arena");
        steveInArena();
        // spawn-here takes Steve's position. The border event and the clone each need a
        // confirmation, and tick 60 gives the clone time to finish.
        out = run("Steve /worlds edit arena", "vpanel Steve tab page-tabs spawn", "vpanel Steve press spawn-here",
                "vpanel Steve tab page-tabs border", "vpanel Steve press border-start", "vpanel Steve confirm yes",
                "vpanel Steve tab page-tabs copies", "vpanel Steve submit clone-form clone-target=arena2",
                "vpanel Steve confirm yes", "tick 60");
        assertShown(out, "text spawn-now \"Spawn: 3.0 -60.0 4.0\"");
        assertShown(out, "Border event started in arena.");
        assertShown(out, "text last-line \"Last action: ");
        assertShown(out, "Steve: border event started\"");
        assertShown(out, "Copied arena to arena2.");
        // The spawn is stored with two decimals, and the clone copies arena's type.
        assertShown(List.of(entry("arena")), "spawn=3.00 -60.00 4.00");
        assertShown(List.of(entry("arena2")), "type=flat");
        out = run("vdialog Steve no", "Steve /worlds edit mine", "vpanel Steve tab page-tabs danger",
                "vpanel Steve press unload", "vpanel Steve confirm yes", "tick 5");
        assertShown(out, "Unloaded mine.");
        assertNull(Bukkit.getWorld("mine"));
        // load brings mine back. regen then uses its own seed 42, confirmed by typing mine, and
        // the new seed is saved.
        out = run("vpanel Steve press load", "tick 5", "vpanel Steve submit regen-form regen-seed-choice=own regen-seed=42 regen-typed=mine",
                "vpanel Steve confirm yes", "tick 60");
        assertShown(out, "Loaded mine.");
        assertShown(out, "Regenerated mine.");
        assertShown(List.of(entry("mine")), "seed=42");
        // Deleting with the typed name removes the entry and returns Steve to the admin overview.
        out = run("vpanel Steve submit delete-form delete-typed=mine", "vpanel Steve confirm yes", "tick 60");
        assertShown(out, "Deleted mine.");
        assertShown(out, "[Steve] [panel worlds-admin]");
        assertEquals("null", entry("mine"));
    }

    /** Chest: each control of the tabs saves its setting at once. */
    @Test
    void chestSavesAtOnce() throws IOException {
        worlds();
        steveInArena();
        // Footer slots 47 to 53 switch tabs and the lower slots are controls. Prompts for a name,
        // price, limit, border size or schedule are answered with vdialog text.
        List<String> out = run("vclient Steve nopanels", "Steve /worlds edit arena", "tick 1",
                "click Steve 47", "tick 1", "click Steve 10", "tick 1", "click Steve 19 right", "tick 1", "click Steve 20", "tick 1",
                "click Steve 48", "tick 1", "click Steve 10", "tick 1", "vdialog Steve text <aqua>Arena", "tick 1",
                "click Steve 12", "tick 1", "click Steve 49", "tick 1", "click Steve 12", "tick 1", "vdialog Steve text 12.5",
                "tick 1", "click Steve 13", "tick 1", "click Steve 14", "tick 1", "vdialog Steve text 3", "tick 1",
                "click Steve 50", "tick 1", "click Steve 10", "tick 1", "vdialog Steve text 300", "tick 1",
                "click Steve 12", "tick 1", "click Steve 14", "tick 1", "vdialog Steve text daily 12:00", "tick 1",
                "click Steve 53", "tick 1", "click Steve 19", "tick 1", "vdialog Steve text daily 04:00", "tick 1",
                "click Steve 20", "tick 1", "show Steve open");
        // Each of the thirteen controls saves exactly one change, so the line for one applied
        // change appears thirteen times.
        assertEquals(13, out.stream().filter(line -> line.equals("[Steve] Applied 1 changes to arena.")).count());
        assertShown(out, "20: WHEAT_SEEDS Reset seed | Now: random");
        String saved = entry("arena");
        // The saved entry includes values the panel test never sets, such as price-mode
        // every-visit, spectator mode and peaceful difficulty.
        for (String part : List.of("display-name=<aqua>Arena", "icon=diamond_block", "game-mode=spectator",
                "difficulty=peaceful", "pvp=false", "price=12.5", "price-mode=every-visit", "player-limit=3",
                "reset={schedule=daily 04:00, seed=random}", "border={size=300, center=3 4, event=daily 12:00}"))
            assertShown(List.of(saved), part);
    }

    /** Nether and end controls show the stored choice (auto, none or a world) and step from it, on both paths. */
    @Test
    void netherEndChoices() throws IOException {
        worlds();
        // The panel select shows auto before the change and none after it is applied.
        List<String> out = run("Steve /worlds edit arena", "vpanel Steve tab page-tabs travel", "vpanel Steve set set-nether none",
                "vpanel Steve press apply", "vpanel Steve confirm yes");
        assertShown(out, "select set-nether \"Nether\" = auto [");
        assertShown(out, "select set-nether \"Nether\" = none [");
        // In the chest, the nether control steps from the stored none back to auto. The end
        // control, stepped once with a right click and twice with left clicks, ends on mine, which
        // is saved as end=mine.
        out = run("vclient Steve nopanels", "Steve /worlds edit arena", "tick 1", "click Steve 48", "tick 1", "click Steve 14",
                "tick 1", "click Steve 15 right", "tick 1", "click Steve 15", "tick 1", "click Steve 15", "tick 1", "show Steve open");
        assertShown(out, "14: OBSIDIAN Nether | Now: auto |");
        assertShown(out, "15: END_PORTAL_FRAME End | Now: mine |");
        assertShown(List.of(entry("arena")), "end=mine");
    }

    /** Chest: go, send by picker, game rules, info, set spawn here, border event, clone, unload, load, regen, delete. */
    @Test
    void chestActions() throws IOException {
        worlds();
        // On the chest page, slots 20, 21, 23 and 25 send Steve, send a picked player, list the
        // game rules and show the world info. The last two print to chat.
        List<String> out = run("vclient Steve nopanels", "Steve /worlds edit arena", "tick 1", "click Steve 20", "tick 5",
                "show Steve location", "Steve /worlds edit arena", "tick 1", "click Steve 21", "tick 1",
                "vpick Steve players Alex", "tick 5", "show Alex location", "click Steve 23", "tick 1",
                "Steve /worlds edit arena", "tick 1", "click Steve 25", "tick 1");
        assertShown(out, "Steve at arena 8.5 -60.0 8.5");
        assertShown(out, "Alex at arena 8.5 -60.0 8.5");
        assertShown(out, "[Steve] Game rules of arena:");
        assertShown(out, "[Steve] World arena (arena)");
        steveInArena();
        // The chest repeats spawn here, a confirmed border event and a clone to arena2 by typed
        // name.
        out = run("Steve /worlds edit arena", "tick 1", "click Steve 51", "tick 1", "click Steve 11", "tick 1",
                "click Steve 50", "tick 1", "click Steve 16", "tick 1", "vdialog Steve yes", "tick 1",
                "click Steve 52", "tick 1", "click Steve 11", "tick 1", "vdialog Steve text arena2", "tick 1",
                "vdialog Steve yes", "tick 60", "vdialog Steve no");
        assertShown(out, "Spawn of arena set to 3 -60 4.");
        assertShown(out, "Border event started in arena.");
        assertShown(out, "Copied arena to arena2.");
        assertShown(List.of(entry("arena")), "spawn=3.00 -60.00 4.00");
        assertShown(List.of(entry("arena2")), "type=flat");
        // For mine: unload with a yes, load from the same slot, then regen, which asks first for
        // the seed 42 and then for the typed name.
        out = run("Steve /worlds edit mine", "tick 1", "click Steve 53", "tick 1", "click Steve 10", "tick 1",
                "vdialog Steve yes", "tick 5", "click Steve 10", "tick 5", "click Steve 12", "tick 1",
                "vdialog Steve text 42", "tick 1", "vdialog Steve text mine", "tick 60");
        assertShown(out, "Unloaded mine.");
        assertShown(out, "Loaded mine.");
        assertShown(out, "Regenerated mine.");
        assertShown(List.of(entry("mine")), "seed=42");
        // Delete asks only for the typed world name.
        out = run("click Steve 14", "tick 1", "vdialog Steve text mine", "tick 60");
        assertShown(out, "Deleted mine.");
        assertEquals("null", entry("mine"));
    }

    /** Bad fields, a spawn set from another world and mistyped confirmations change nothing, on both paths. */
    @Test
    void mistakesChangeNothing() throws IOException {
        worlds();
        // The entry as it was before any edit, which must be unchanged at the end.
        String before = entry("arena");
        // Mistakes on the panel path: a non-numeric price, a group name with a space and !,
        // opening the spawn tab while Steve stands in world, a bad clone name, regen confirmed
        // with a wrong name, regen with an own seed but no seed, and delete with a misspelled
        // name.
        List<String> out = run("Steve /worlds edit arena", "vpanel Steve tab page-tabs access", "vpanel Steve set exact-price abc",
                "vpanel Steve tab page-tabs travel", "vpanel Steve set set-group Bad Group!", "vpanel Steve tab page-tabs spawn",
                "vpanel Steve tab page-tabs copies", "vpanel Steve submit clone-form clone-target=bad name!",
                "vpanel Steve tab page-tabs danger", "vpanel Steve submit regen-form regen-typed=arena2",
                "vpanel Steve confirm yes", "vpanel Steve submit regen-form regen-seed-choice=own regen-typed=arena",
                "vpanel Steve confirm yes", "vpanel Steve submit delete-form delete-typed=arenaa", "vpanel Steve confirm yes", "tick 20");
        assertShown(out, "Invalid value for Price: abc");
        assertShown(out, "Invalid group name.");
        // Outside arena, the spawn tab shows a hint text instead of the spawn-here button.
        assertShown(out, "text spawn-stand \"Stand in arena to do this.\"");
        assertNotShown(out, "button spawn-here");
        assertShown(out, "Invalid world name: bad name!");
        assertShown(out, "Type a seed value or choose same or random.");
        // The regen and delete mistypes each produce the mismatch line, so it appears twice.
        assertEquals(2, out.stream().filter(line -> line.equals("[Steve] The typed name did not match arena; nothing was done.")).count());
        // Mistakes on the chest path: price abc, spawn here from outside arena, delete confirmed
        // with nope, and regen with seed same but the name x.
        out = run("vclient Steve nopanels", "Steve /worlds edit arena", "tick 1", "click Steve 49", "tick 1", "click Steve 12",
                "tick 1", "vdialog Steve text abc", "tick 1", "click Steve 51", "tick 1", "click Steve 11", "tick 1",
                "click Steve 53", "tick 1", "click Steve 14", "tick 1", "vdialog Steve text nope", "tick 1",
                "click Steve 12", "tick 1", "vdialog Steve text same", "tick 1", "vdialog Steve text x", "tick 20");
        assertShown(out, "Invalid value for Price: abc");
        assertShown(out, "Stand in arena to do this.");
        assertEquals(2, out.stream().filter(line -> line.equals("[Steve] The typed name did not match arena; nothing was done.")).count());
        // The arena entry is unchanged and no arena2 entry was created.
        assertEquals(before, entry("arena"));
        assertEquals("null", entry("arena2"));
    }
}
