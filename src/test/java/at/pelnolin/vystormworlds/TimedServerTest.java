/* Helpers of the tests of the timed and published jobs: config edits and waiting for the wall clock. */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

abstract class TimedServerTest extends ServerTest {
    /** Sets config.yml values (path, value pairs) and runs /worlds reload. */
    List<String> config(Object... pairs) throws Exception {
        Path file = server().resolve("plugins/VystormWorlds/config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        for (int i = 0; i < pairs.length; i += 2) {
            yaml.set((String) pairs[i], pairs[i + 1]);
        }
        Files.writeString(file, yaml.saveToString());
        return run("/worlds reload");
    }

    /** Runs the host line every quarter second (real time) until the output shows the text, for at most the seconds. */
    List<String> until(String line, String text, int seconds) throws InterruptedException {
        List<String> out = new ArrayList<>();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!String.join("\n", out).contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("no \"" + text + "\" within " + seconds + " s:\n" + String.join("\n", out));
            }
            Thread.sleep(250);
            out.addAll(run(line));
        }
        return out;
    }

    static Player player(String name) {
        return Bukkit.getServer().getPlayerExact(name);
    }
}
