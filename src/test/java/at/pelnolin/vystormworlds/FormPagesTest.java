/* The admin pages reached from the world admin: create, import, templates and groups, as panels and as chests. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Each test works one admin page twice: with panels through vpanel press, set, submit and confirm,
 * then, after vclient Steve nopanels, through numbered chest clicks and vdialog answers; results
 * are read back from worlds.yml, templates.yml and the folders.
 */
class FormPagesTest extends ServerTest {
    /** The create panel previews the command, creates the world and opens its page; the create dialog creates one too. */
    @Test
    void createWorld() {
        run("join Steve op", "/worlds create arena flat", "tick 60", "Steve /worlds admin", "vpanel Steve press create", "tick 1");
        // Filling name and type redraws the preview, which adds the default group the form would
        // use.
        assertShown(run("vpanel Steve set name newone", "vpanel Steve set type flat"),
                "text command-line \"Command: /worlds create newone flat group:default\"");
        // Submitting asks first; the yes creates newone and opens its world-settings panel.
        List<String> out = run("vpanel Steve submit new-world", "vpanel Steve confirm yes", "tick 60");
        assertShown(out, "Create the world with /worlds create newone flat group:default?");
        assertShown(out, "[Steve] [panel world-settings] World: newone");
        assertEquals("flat", yaml("worlds.yml").getString("worlds.newone.type"));

        // In the chest admin, slot 46 opens the create dialog, and button 1 submits it with the
        // given fields.
        run("vclient Steve nopanels", "Steve /worlds admin", "click Steve 46", "tick 1");
        assertShown(run("vdialog Steve button 1 name=farm type=void", "tick 60"), "[Steve] Created farm (void");
        assertEquals("void", yaml("worlds.yml").getString("worlds.farm.type"));
        assertTrue(Files.isDirectory(folder("farm")));
    }

    /** The import table lists folders with their type; the panel imports with the chosen type and group, the chest through its dialog. */
    @Test
    void importFolders() throws IOException {
        // oldtown has only a region folder under folder(); legacyend sits beside the server in the
        // old layout with DIM1/region and a level.dat, which the table marks The End *.
        Files.createDirectories(folder("oldtown").resolve("region"));
        Files.createDirectories(server().resolve("legacyend/DIM1/region"));
        Files.createFile(server().resolve("legacyend/level.dat"));
        List<String> out = run("join Steve op", "Steve /worlds admin", "vpanel Steve press import", "tick 1");
        assertShown(out, "row oldtown: oldtown | Normal |");
        assertShown(out, "row legacyend: legacyend | The End * |");
        // The type and group chosen before the press apply to the import, so oldtown becomes flat
        // in pvp, not the detected Normal.
        out = run("vpanel Steve set import-type flat", "vpanel Steve set import-group pvp",
                "vpanel Steve press import-oldtown", "vpanel Steve confirm yes", "tick 40");
        assertShown(out, "Import oldtown as Flat in group pvp?");
        assertShown(out, "[Steve] Imported oldtown.");
        assertEquals("flat", yaml("worlds.yml").getString("worlds.oldtown.type"));
        assertEquals("pvp", yaml("worlds.yml").getString("worlds.oldtown.group"));

        // Slot 47 opens the chest import list and slot 0 takes legacyend, the only folder left;
        // the dialog sets the group while the type stays the detected The End.
        run("vclient Steve nopanels", "Steve /worlds admin", "click Steve 47", "tick 1", "click Steve 0", "tick 1");
        out = run("vdialog Steve button 1 group=arena", "vdialog Steve yes", "tick 40", "show Steve open");
        assertShown(out, "Import legacyend as The End in group arena?");
        assertShown(out, "22: PAPER No world folders to import.");
        assertEquals("end", yaml("worlds.yml").getString("worlds.legacyend.type"));
        assertEquals("arena", yaml("worlds.yml").getString("worlds.legacyend.group"));
        assertTrue(Files.isDirectory(folder("legacyend")));
    }

    /** Templates: the panel creates, closes, times and retires one; the chest dialog fills up to 8, then both show the limit. */
    @Test
    void templates() {
        run("join Steve op", "Steve /worlds admin", "vpanel Steve press templates", "tick 1");
        // The id typed as Sky is stored as sky, and a new template starts open, offering Close.
        assertShown(run("vpanel Steve submit template-form template-id=Sky template-seconds=120", "tick 5"),
                "row sky: sky | Flat | 120 s | open | [button toggle-sky \"Close\"]");
        assertShown(run("vpanel Steve press toggle-sky", "tick 5"), "row sky: sky | Flat | 120 s | closed");
        // The toggle closed the template; the duration dialog then replaces 120 with 600, and both
        // show in templates.yml.
        run("vpanel Steve press duration-sky", "tick 1", "vdialog Steve text 600", "tick 1");
        assertEquals(600, yaml("templates.yml").getInt("templates.sky.seconds"));
        assertFalse(yaml("templates.yml").getBoolean("templates.sky.enabled"));

        List<String> lines = new ArrayList<>(List.of("vclient Steve nopanels", "Steve /worlds admin", "click Steve 48", "tick 1"));
        // i runs 2 to 8, adding t2 to t8 through slot 49's dialog; with sky that makes 8
        // templates, the limit.
        for (int i = 2; i <= 8; i++) {
            lines.addAll(List.of("click Steve 49", "tick 1", "vdialog Steve button 1 id=t" + i + " terrain=island seconds=90", "tick 5"));
        }
        lines.add("show Steve open");
        List<String> out = run(lines.toArray(String[]::new));
        // Once full, slot 49 shows the limit instead of opening a dialog.
        assertShown(out, "7: OAK_DOOR t8 | Island, 90 s | Inventory locked | open");
        assertShown(out, "49: PAPER There can be at most 8 templates.");
        assertEquals(8, yaml("templates.yml").getConfigurationSection("templates").getKeys(false).size());

        // Back in panels the page counts 8/8 and leaves out the creation form.
        out = run("vclient Steve panels", "Steve /worlds admin", "vpanel Steve press templates", "tick 1");
        assertShown(out, "(8/8)");
        assertShown(out, "text \"There can be at most 8 templates.\"");
        assertNotShown(out, "form template-form");
        assertShown(run("vpanel Steve press retire-sky", "tick 1", "vdialog Steve yes", "tick 5"), "[Steve] Retired template sky.");
        assertFalse(yaml("templates.yml").contains("templates.sky"));
    }

    /** Groups list their worlds in the panel and in the chest. */
    @Test
    void groups() {
        run("join Steve op", "/worlds create arena flat", "/worlds create farm normal group:farms", "tick 60");
        List<String> out = run("Steve /worlds admin", "vpanel Steve press groups", "tick 1");
        // arena was created without a group, so it joins default beside the server's three worlds.
        assertShown(out, "default: arena, world, world_nether, world_the_end");
        assertShown(out, "farms: farm");
        // The chest's slot 49 opens the group list, where farms sits in slot 1.
        out = run("vclient Steve nopanels", "Steve /worlds admin", "click Steve 49", "tick 1", "show Steve open");
        assertShown(out, "1: ENDER_CHEST farms | farm");
    }

    /** Harmless mistakes are refused with their reason and change nothing: a bad name, a bad group, a bad template id. */
    @Test
    void refusals() throws IOException {
        // The folder gives the import page an import-oldtown button to press.
        Files.createDirectories(folder("oldtown").resolve("region"));
        run("join Steve op", "Steve /worlds admin", "vpanel Steve press create", "tick 1");
        // The name is checked as it is set, before any submit, and the submit is refused again
        // after the confirm.
        assertShown(run("vpanel Steve set name Bad!Name"), "text form-problem \"Invalid world name: Bad!Name.");
        assertShown(run("vpanel Steve submit new-world", "vpanel Steve confirm yes", "tick 5"), "[Steve] name: Invalid world name");
        // The bad group is refused only when the import is confirmed.
        run("vpanel Steve press back", "tick 1", "vpanel Steve press import", "tick 1", "vpanel Steve set import-group Bad Group!");
        assertShown(run("vpanel Steve press import-oldtown", "vpanel Steve confirm yes", "tick 5"), "[Steve] Invalid group name.");
        run("vpanel Steve press back", "tick 1", "vpanel Steve press templates", "tick 1");
        assertShown(run("vpanel Steve submit template-form template-id=bad!"), "[Steve] Invalid template:");

        run("vclient Steve nopanels", "Steve /worlds create");
        assertShown(run("vdialog Steve button 1 name=x!y", "tick 5"), "[Steve] Invalid world name: x!y.");
        // Nothing was created: worlds.yml lists only the three server worlds, and the templates
        // section is either absent or empty.
        assertEquals(Set.of("world", "world_nether", "world_the_end"), yaml("worlds.yml").getConfigurationSection("worlds").getKeys(false));
        var templates = yaml("templates.yml").getConfigurationSection("templates");
        assertTrue(templates == null || templates.getKeys(false).isEmpty());
    }
}
