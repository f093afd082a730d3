/*
 * Drives the world admin overview through scripted commands, first as a panel whose rows are
 * selected, sorted, paged and searched, then as a chest whose slots are clicked. Each test builds
 * the same ten-world server with worlds() and then checks the lines returned by run with
 * assertShown and assertNotShown. The last test deletes worlds while the overview is already
 * drawn, so Steve acts on a stale screen.
 */
package at.pelnolin.vystormworlds;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The admin overview (/worlds admin), as a core panel and as the chest menu. */
class ScreenAdminTest extends ServerTest {

    /** Ten worlds: a1 (priced) to a6, mine (unloaded) and the three server worlds; Steve (op) is online. */
    private void worlds() {
        // Seven void worlds are created here. With world, world_nether and world_the_end that
        // makes the ten counted by the reload button and the chest title.
        for (String world : List.of("a1", "a2", "a3", "a4", "a5", "a6", "mine")) run("/worlds create " + world + " void");
        // The price on a1 gives its row the Paid badge, and unloading mine gives the unloaded
        // state. Steve joins last, as op, so that he can open the admin screens.
        run("tick 60", "/worlds set a1 price 5", "/worlds unload mine", "tick 5", "join Steve op");
    }

    /** Panel: states and badges, sort, paging, search, edit, and every footer button. */
    @Test
    void panelOverview() {
        worlds();
        // Ten worlds take two pages, 0 and 1. Sorted by name, world_the_end falls after page 0.
        List<String> out = run("Steve /worlds admin");
        assertShown(out, "sorted by name asc, page 0 of 0..1");
        assertShown(out, "row a1: a1 | 0 | loaded | Paid (selected)");
        assertShown(out, "row mine: mine | 0 | unloaded | -");
        assertNotShown(out, "row world_the_end");
        // Sorting by state brings mine, the one unloaded world, to the selected first row. Sorting
        // by players descending puts world first, because it is the only world that shows a
        // player.
        assertShown(run("vpanel Steve sort worlds-table state"), "row mine: mine | 0 | unloaded | - (selected)");
        assertShown(run("vpanel Steve sort worlds-table players desc"), "row world: world | 1 | loaded | - (selected)");
        // Page 1 holds the rest of the players-sorted list, so world is no longer on it.
        out = run("vpanel Steve page worlds-table 1");
        assertShown(out, "page 1 of 0..1");
        assertNotShown(out, "row world:");
        // The search text min narrows the list to mine. Selecting mine and pressing edit opens its
        // world-settings panel after one tick.
        out = run("vpanel Steve set search min", "vpanel Steve select worlds-table mine", "vpanel Steve press edit", "tick 1");
        assertShown(out, "row mine: mine | 0 | unloaded | - (selected)");
        assertShown(out, "[Steve] [panel world-settings] World: mine");
        // Each footer button is mapped to one line its press must show. The groups line lists all
        // ten worlds in the default group, and the list line shows mine as unloaded.
        Map<String, String> buttons = Map.of("create", "[panel worlds-create] Create a world",
                "import", "[panel worlds-import] Import world", "templates", "[panel worlds-templates] Visit templates",
                "groups", "default: a1, a2, a3, a4, a5, a6, mine, world, world_nether, world_the_end",
                "reload", "Reloaded. 10 worlds are registered.", "list", "- mine (void, group default) unloaded",
                "selector", "[panel worlds] Worlds", "config", "[config] VystormWorlds config.yml");
        // The overview is reopened before every press, because several buttons replace it with
        // another screen.
        buttons.forEach((button, shown) ->
                assertShown(run("Steve /worlds admin", "vpanel Steve press " + button, "tick 1"), shown));
    }

    /** Chest: loaded worlds first with state and badge lore, a world opens its page, and slots 46 to 52. */
    @Test
    void chestOverview() {
        worlds();
        // With nopanels, Steve's client gets the chest menu instead of the panel. Slot 6 holds
        // world, and clicking it opens that world's page.
        List<String> out = run("vclient Steve nopanels", "Steve /worlds admin", "tick 1", "show Steve open",
                "click Steve 6", "tick 1", "show Steve open");
        assertShown(out, "Steve open \"World admin (10) ");
        // Nine loaded worlds come first: a1 to a6 in slots 0 to 5, then world in slot 6. That puts
        // the unloaded mine in slot 9.
        assertShown(out, "0: GLASS a1 (a1) | Loaded | Type: void, group: default");
        assertShown(out, "entities: 0 | Hidden: no | Click to edit | Paid\n");
        assertShown(out, "6: GRASS_BLOCK world (world) | Loaded");
        assertShown(out, "9: GRAY_DYE mine (mine) | Unloaded | Type: void, group: default | Hidden: no | Click to edit");
        assertShown(out, "Steve open \"World: world\"");
        // Each footer slot from 46 to 52 is mapped to the line its click shows. Slot 49 opens the
        // groups view, whose first entry is the default group.
        Map<Integer, String> slots = Map.of(46, "[Steve] [dialog] Create a world", 47, "Steve open \"Import world\"",
                48, "Steve open \"Visit templates\"", 49, "0: ENDER_CHEST default | a1, a2",
                50, "Reloaded. 10 worlds are registered.", 51, "Steve open \"Worlds (9)\"",
                52, "[config] VystormWorlds config.yml");
        // Each round ends with vdialog close, which clears the create dialog opened by slot 46
        // before the next slot is tried.
        slots.forEach((slot, shown) -> assertShown(run("Steve /worlds admin", "tick 1", "click Steve " + slot,
                "tick 1", "show Steve open", "vdialog Steve close"), shown));
        // In the import menu reached from slot 47, slot 45 leads back to the admin overview.
        assertShown(run("Steve /worlds admin", "tick 1", "click Steve 47", "tick 1", "click Steve 45", "tick 1",
                "show Steve open"), "Steve open \"World admin (10)");
    }

    /** A world deleted after the overview was drawn is refused when selected, edited or clicked. */
    @Test
    void deletedWorldIsRefused() {
        worlds();
        // a2 is selected and then deleted before edit is pressed. a3 is deleted after the overview
        // was redrawn, and only then selected. The tick 60 lets each deletion finish.
        List<String> out = run("Steve /worlds admin", "vpanel Steve select worlds-table a2", "/worlds delete a2 a2",
                "tick 60", "vpanel Steve press edit", "tick 1", "Steve /worlds admin", "/worlds delete a3 a3", "tick 60",
                "vpanel Steve select worlds-table a3");
        assertShown(out, "The world a2 no longer exists or was changed meanwhile.");
        assertShown(out, "The world a3 no longer exists or was changed meanwhile.");
        // Neither refused world may open the world-settings panel.
        assertNotShown(out, "[panel world-settings]");
        // When the chest was drawn, slot 1 held a4. After a4 is deleted, the click only reopens
        // the overview, which now counts seven worlds because a2, a3 and a4 are gone.
        out = run("vclient Steve nopanels", "Steve /worlds admin", "tick 1", "/worlds delete a4 a4", "tick 60",
                "click Steve 1", "tick 1", "show Steve open");
        assertShown(out, "Steve open \"World admin (7)");
        assertNotShown(out, "World: a4");
    }
}
