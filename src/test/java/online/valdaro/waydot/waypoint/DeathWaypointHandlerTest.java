/*
 * Runs scripted commands through a Game host in a temporary folder whose config turns death
 * waypoints on or off. It then counts the death entries in the saved waypoint file.
 */
package online.valdaro.waydot.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import online.valdaro.waydot.Game;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DeathWaypointHandlerTest {
    @TempDir
    Path dir;

    /** Three deaths, a long one included: "latest" keeps one, the off switch none. */
    @ParameterizedTest
    @CsvSource({"true, 1", "false, 0"})
    void latestKeepsOnlyTheNewestAndTheSwitchTurnsThemOff(boolean enabled, int kept) throws Exception {
        Files.createDirectories(dir.resolve("config/waydot"));
        Files.writeString(dir.resolve("config/waydot/config.json"), "{\"deathWaypointsEnabled\": " + enabled + "}");
        try (Game game = new Game(dir)) {
            // The first script presses the bound quick key, whose waypoint is checked below as
            // Waypoint 1 and must outlast the death cleanup.
            game.run("world single A", "bind key.waydot.quick Q", "key Q", "tick", "die", "tick", "respawn", "tick");
            String out = game.run("pos 9 64 9", "die", "tick", "tick", "tick", "respawn", "tick", "die", "tick");
            assertEquals(enabled, out.contains("[action bar] Death waypoint Death created"));
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the exact number of death entries.
            assertEquals(kept, game.waypointFile().split("\"type\": \"death\"", -1).length - 1);
            assertTrue(game.waypointFile().contains("Waypoint 1"), "other waypoints stay");
        }
    }
}
