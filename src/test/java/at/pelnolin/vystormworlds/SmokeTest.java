package at.pelnolin.vystormworlds;

import java.util.List;
import org.junit.jupiter.api.Test;

class SmokeTest extends ServerTest {
    @Test
    void createAndTravel() {
        List<String> out = run("join Steve op", "Steve /worlds create arena flat", "tick 60", "Steve /worlds tp arena", "tick 20", "show Steve location");
        assertShown(out, "Steve at arena");
    }

    @Test
    void restartKeepsWorld() throws Exception {
        run("/worlds create arena", "tick 60");
        restart();
        List<String> out = run("tick 5", "/worlds list");
        assertShown(out, "arena");
    }
}
