/* The core's screens fed by the plugin: main-menu entries, the tutorial, the admin module and the config editor. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import Vystorm.vystorm_core.CorePlugin;
import Vystorm.vystorm_core.panel.PanelSpec;

class CoreScreensTest extends ServerTest {
    /** /vmenu lists the panels' entries for who may use them and opens them, as chests for a client without panels; the tutorial explains them. */
    @Test
    void mainMenu() {
        // Steve is an operator and Alex is not, so only Steve sees the admin entry.
        run("join Steve op", "join Alex", "/worlds create arena flat", "tick 60");
        List<String> out = run("Steve /vmenu", "Alex /vmenu");
        assertShown(out, "[Steve]   2. vystormworlds:worlds-admin [admin] World admin - Create, load and manage worlds (COMPASS)");
        assertShown(out, "[Alex]   1. vystormworlds:worlds [world] Worlds - Travel between the server's worlds (FILLED_MAP)");
        assertNotShown(out, "[Alex]   2. vystormworlds:worlds-admin");
        // Entry 2 opens the admin panel, where arena's row shows 0 players and loaded.
        assertShown(run("Steve /vmenu 2"), "[Steve]     row arena: arena | 0 | loaded");
        out = run("Alex /vmenu tutorial");
        assertShown(out, "[Alex] Tutorial: VystormWorlds");
        assertShown(out, "[Alex]  - Worlds: Travel between the server's worlds");
        // vclient nopanels makes Steve a client without panels, so entry 1 opens a chest, and slot
        // 3 shows arena with its flat-world icon.
        assertShown(run("vclient Steve nopanels", "Steve /vmenu 1", "show Steve open"), "3: GRASS_BLOCK arena");
    }

    /** When the panels cannot register, /vmenu offers the fallback entries, which open the chests. */
    @Test
    void fallbackEntries() {
        PluginManager plugins = Bukkit.getServer().getPluginManager();
        JavaPlugin worlds = (JavaPlugin) plugins.getPlugin("VystormWorlds");
        plugins.disablePlugin(worlds);
        ((CorePlugin) plugins.getPlugin("vystorm_core")).gui().panels().of(worlds)
                .register(WorldPanelMenus.GROUPS, PanelSpec.builder("taken").render(context -> null).build());
        worlds.setEnabled(true);
        List<String> out = run("join Steve op", "tick 2", "Steve /vmenu", "Steve /vmenu 2", "show Steve open");
        assertShown(out, "[Steve]   2. vystormworlds:worlds-admin [admin] World admin");
        // With the panels unavailable, the admin entry opens a chest titled "World admin", and no
        // panel output appears.
        assertShown(out, "[show] Steve open \"World admin (3)");
        assertNotShown(out, "[panel");
    }

    /** /vadmin lists the Worlds module with its eight actions and runs them as /worlds subcommands. */
    @Test
    void adminModule() {
        run("join Steve op", "/worlds create arena flat", "/worlds create farm normal", "tick 60");
        List<String> out = run("Steve /vadmin");
        assertShown(out, "[Steve]   worlds \"Worlds\" (VystormWorlds) - /vadmin worlds opens /worlds admin");
        // Each of the eight actions is matched by its name and arguments up to the opening quote
        // of its label.
        for (String action : List.of("list \"", "info <world> \"", "create \"", "import \"", "load <world> \"",
                "unload <world> \"", "groups \"", "reload \"")) {
            assertShown(out, "[Steve]     " + action);
        }
        assertShown(run("Steve /vadmin worlds"), "[panel worlds-admin]");
        assertShown(run("Steve /vadmin worlds info farm"), "[Steve] World farm (farm)");
        // Unload and load through /vadmin act on the real world: farm is absent from Bukkit in
        // between.
        assertShown(run("Steve /vadmin worlds unload farm", "tick 20"), "[Steve] Unloaded farm.");
        assertNull(Bukkit.getWorld("farm"));
        assertShown(run("Steve /vadmin worlds load farm", "tick 20"), "[Steve] Loaded farm.");
        assertShown(run("Steve /vadmin worlds load nowhere", "tick 5"), "[Steve] Unknown world: nowhere");
    }

    /** /vadmin config shows the labelled switches; a change is saved to config.yml and reloads the plugin. */
    @Test
    void configEditor() {
        run("join Steve op", "tick 2");
        List<String> out = run("Steve /vadmin config VystormWorlds");
        // Each switch is listed with its current value, label, optional [feature] tag and
        // description.
        assertShown(out, "[Steve]   selector.enabled = true \"World selector\" - Players can pick worlds in a menu and travel by name");
        assertShown(out, "[Steve]   groups.notify = true \"Group notices\" [feature] - Tell players when their group changes");
        assertShown(out, "[Steve]   tutorial.enabled = true \"Tutorial\" - Offer the tutorial (applies on reload)");
        // Switching off the tutorial and the selector removes their menu entries, and /worlds menu
        // then answers that the feature is off.
        out = run("Steve /vadmin config VystormWorlds set tutorial.enabled false", "Steve /vadmin config VystormWorlds set selector.enabled false",
                "Steve /vmenu", "Steve /worlds menu");
        assertNotShown(out, "vystormworlds:tutorial");
        // The trailing space keeps this match from also hitting the vystormworlds:worlds-admin
        // entry.
        assertNotShown(out, "vystormworlds:worlds ");
        assertShown(out, "[Steve] That feature is switched off in the config.");
        // Reading config.yml back shows that the change was saved to the file, not only applied.
        assertFalse(yaml("config.yml").getBoolean("tutorial.enabled"));
        assertShown(run("Steve /vadmin config VystormWorlds set tutorial.enabled true", "Steve /vmenu"), "vystormworlds:tutorial");
        assertTrue(yaml("config.yml").getBoolean("tutorial.enabled"));
    }
}
