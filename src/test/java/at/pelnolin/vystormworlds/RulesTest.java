/* Helpers of the tests of the per-world rules: flat worlds, config changes through the config editor, the players. */
package at.pelnolin.vystormworlds;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

abstract class RulesTest extends ServerTest {
    /** Creates the flat worlds and waits until their spawns are found. */
    void flat(String... names) {
        for (String name : names) {
            run("/worlds create " + name + " flat");
        }
        run("tick 60");
    }

    /** Changes a config.yml value in the config editor, which reloads the plugin. */
    void config(String key, String value) {
        assertShown(run("/vadmin config VystormWorlds set " + key + " " + value), "; reloading.");
    }

    static Player player(String name) {
        return Bukkit.getServer().getPlayerExact(name);
    }
}
