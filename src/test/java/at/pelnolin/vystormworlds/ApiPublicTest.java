/*
 * Exercises VystormWorldsApi as another plugin sees it. It checks that the WorldsExample plugin's
 * preset appears in the generator list and that its read calls answer for a managed and an
 * unmanaged world. It then checks the preset registration rules: case-insensitive ids, owner
 * checks, id validation, unregistering, the blank-label fallback, and the dropping of a disabled
 * plugin's presets.
 */
package at.pelnolin.vystormworlds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

class ApiPublicTest extends ServerTest {
    /** The example plugin's preset is listed, and its read calls answer for managed and unmanaged worlds. */
    @Test
    void examplePluginUsesApi() {
        run("/worlds create arena flat", "tick 60", "/worlds set arena group games");
        Bukkit.createWorld(new WorldCreator("loose"));
        List<String> out = run("example-api arena", "example-api loose", "/worlds generators");
        assertShown(out, "generators: [example:terraces (Example terraces, WorldsExample)]");
        assertShown(out, "worlds: [arena, world, world_nether, world_the_end]");
        assertShown(out, "world arena: managed=true, group=games");
        assertShown(out, "world loose: managed=false, group=-");
        assertShown(out, "preset:example:terraces");
    }

    /** Same owner replaces, another owner and bad ids are refused, and a disabled plugin's presets are dropped. */
    @Test
    void registrationRules() {
        run("tick 5");
        PluginManager plugins = Bukkit.getServer().getPluginManager();
        Plugin example = plugins.getPlugin("WorldsExample");
        Plugin core = plugins.getPlugin("vystorm_core");
        // Ids match without regard to case. The same owner registering "Example:Terraces" replaces
        // example:terraces, and the lookup as "EXAMPLE:terraces" returns the new label.
        VystormWorldsApi.registerGenerator(example, "Example:Terraces", "Renamed", world -> null, null);
        assertEquals("Renamed", VystormWorldsApi.generator("EXAMPLE:terraces").orElseThrow().label());
        assertThrows(IllegalArgumentException.class,
                () -> VystormWorldsApi.registerGenerator(core, "example:terraces", "Theirs", world -> null, null));
        // The bad ids have no colon, nothing after the colon, or a space, and one is null.
        // Arrays.asList is used because List.of rejects null elements.
        for (String bad : Arrays.asList("terraces", "example:", "ex ample:t", null)) {
            assertThrows(IllegalArgumentException.class,
                    () -> VystormWorldsApi.registerGenerator(example, bad, "Bad", world -> null, null));
        }
        // Only the owner may unregister, so the core's attempt returns false and the preset stays.
        assertFalse(VystormWorldsApi.unregisterGenerator(core, "example:terraces"));
        VystormWorldsApi.registerGenerator(example, "example:second", " ", world -> null, null);
        VystormWorldsApi.registerGenerator(example, "example:third", "Third", world -> null, null);
        assertTrue(VystormWorldsApi.unregisterGenerator(example, "example:third"));
        // The remaining presets are listed in registration order, and example:third is gone after
        // its owner unregistered it.
        assertEquals(List.of("example:terraces", "example:second"),
                VystormWorldsApi.generators().stream().map(VystormWorldsApi.GeneratorPreset::id).toList());
        assertEquals("example:second", VystormWorldsApi.generator("example:second").orElseThrow().label());
        plugins.disablePlugin(example);
        assertEquals(List.of(), VystormWorldsApi.generators());
        assertNotShown(run("/worlds generators"), "preset:example");
    }
}
