/*
 * Tests the worlds placeholder namespace by building up server state from scripted console and
 * player lines, then resolving each key for Alex with vplaceholder and matching the printed lines.
 * The first test covers every key, including an explicit world argument and the visit flag before
 * and after a visit. The second test switches four features off in the config and expects their
 * keys to resolve empty, while world_name keeps its value.
 */
package at.pelnolin.vystormworlds;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApiPlaceholdersTest extends TimedServerTest {
    /** Every key of the worlds namespace, resolved for a player in a managed world. */
    @Test
    void eachPlaceholder() throws Exception {
        // The full "yyyy-MM-dd HH:mm" text is what world_next_reset should print. substring(11)
        // skips the date and the space (10 + 1 characters), leaving the HH:mm that the daily reset
        // command takes.
        String due = TimedResetsTest.minuteAhead(9).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        // mine is created and then unloaded. That is why worlds_count expects 5 (the three server
        // worlds plus arena and mine) but worlds_loaded expects 4.
        run("join Alex", "tick 5", "/worlds create arena flat", "/worlds create mine flat", "tick 60",
                "/worlds set arena display-name Arena One", "/worlds set arena group games",
                "/worlds set arena player-limit 5", "/worlds set arena reset daily " + due.substring(11),
                "/worlds unload mine", "tp Alex arena 0 -60 0", "tick 400", "/worlds template create isle flat 60 locked");
        // in_visit is asked once before and once after Alex visits the template isle, so both
        // false and true must appear. world_players is asked for Alex's own world, for the
        // unloaded mine and for the main world.
        List<String> out = run("vplaceholder Alex worlds:world", "vplaceholder Alex worlds:world_name",
                "vplaceholder Alex worlds:world_group", "vplaceholder Alex worlds:world_kind",
                "vplaceholder Alex worlds:world_players", "vplaceholder Alex worlds:world_players mine",
                "vplaceholder Alex worlds:world_players world", "vplaceholder Alex worlds:world_limit",
                "vplaceholder Alex worlds:world_next_reset", "vplaceholder Alex worlds:worlds_count",
                "vplaceholder Alex worlds:worlds_loaded", "vplaceholder Alex worlds:in_visit",
                "Alex /worlds visit isle", "tick 5", "vplaceholder Alex worlds:in_visit");
        // The three world_players lines are 1 for arena with Alex inside, empty (two spaces) for
        // the unloaded mine, and 0 for the main world.
        for (String shown : List.of("world = Arena One (", "world_name = arena (", "world_group = games (",
                "world_kind = flat (", "world_players [world] = 1 (", "world_players [world] =  (",
                "world_players [world] = 0 (", "world_limit = 5 (", "world_next_reset = " + due + " (",
                "worlds_count = 5 (", "worlds_loaded = 4 (", "in_visit = false (", "in_visit = true (")) {
            assertShown(out, "[console] worlds:" + shown);
        }
    }

    /** Group, limit, next reset and visit values are empty while their feature is off. */
    @Test
    void emptyWhileFeaturesOff() throws Exception {
        // Only HH:mm is needed here, because the reset value is expected to resolve empty once
        // reset is switched off.
        String due = TimedResetsTest.minuteAhead(9).format(DateTimeFormatter.ofPattern("HH:mm"));
        run("join Alex", "tick 5", "/worlds create arena flat", "tick 60", "/worlds set arena reset daily " + due,
                "tp Alex arena 0 -60 0", "tick 400");
        // Each switch turned off here matches one checked key: groups for world_group, entry-rules
        // for world_limit, reset for world_next_reset and templates for in_visit.
        config("groups.enabled", false, "entry-rules.enabled", false, "reset.enabled", false, "templates.enabled", false);
        List<String> out = run("vplaceholder Alex worlds:world_name",
                "vplaceholder Alex worlds:world_group", "vplaceholder Alex worlds:world_limit",
                "vplaceholder Alex worlds:world_next_reset", "vplaceholder Alex worlds:in_visit");
        assertShown(out, "worlds:world_name = arena (");
        for (String key : List.of("world_group", "world_limit", "world_next_reset", "in_visit")) {
            // The two spaces between "=" and "(" are the empty value.
            assertShown(out, "worlds:" + key + " =  (");
        }
    }
}
