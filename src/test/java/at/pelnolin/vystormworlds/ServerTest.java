/*
 * Base of the tests that run the plugin as the stand-in server runs it: each test starts a server on
 * its own folder (with the core replacement unless a test class says otherwise), feeds it host
 * actions and reads what the console and the players were shown.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

abstract class ServerTest {
    @TempDir
    Path dir;
    Host host;

    /** Full mode by default; lite-mode tests answer false. */
    boolean withCore() {
        return true;
    }

    @BeforeEach
    void startServer() throws IOException {
        host = Host.start(server(), withCore());
    }

    @AfterEach
    void stopServer() {
        if (host != null) {
            host.stop();
        }
    }

    /** The server folder. */
    Path server() {
        return dir.resolve("server");
    }

    /** The plugin's data folder. */
    Path data() {
        return server().resolve("plugins/VystormWorlds");
    }

    /** A world's folder in the server's nested layout. */
    Path folder(String world) {
        return server().resolve("world/dimensions/minecraft").resolve(world);
    }

    /** A data file of the plugin as it is on disk now. */
    YamlConfiguration yaml(String file) {
        return YamlConfiguration.loadConfiguration(data().resolve(file).toFile());
    }

    /** worlds.yml as text, as it is on disk now. */
    String registry() throws IOException {
        return Files.readString(data().resolve("worlds.yml"));
    }

    /** Stops the server and starts it again on the same folder. */
    void restart() throws IOException {
        host.stop();
        host = Host.start(server(), withCore());
    }

    /**
     * Runs the host actions and returns every line printed meanwhile. No message may show a raw
     * language key and no plugin may log a failure.
     */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.exec(line));
        }
        for (String line : out) {
            assertFalse(line.contains("Missing language key") || line.startsWith("[log] SEVERE"),
                    () -> "unexpected line: " + line + "\n" + String.join("\n", out));
        }
        return out;
    }

    static void assertShown(List<String> out, String part) {
        assertTrue(String.join("\n", out).contains(part),
                () -> "expected \"" + part + "\" in:\n" + String.join("\n", out));
    }

    static void assertNotShown(List<String> out, String part) {
        assertFalse(String.join("\n", out).contains(part),
                () -> "did not expect \"" + part + "\" in:\n" + String.join("\n", out));
    }
}
