package online.valdaro.waydot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test a job, played through the launcher as a player would. */
class JobsTest {
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = new Game(dir);
    }

    @AfterEach
    void stop() throws Exception {
        game.close();
    }

    @Test
    void startWritesSettingsAndPresetTagsAndQuickWaypointLandsInTheWorldFile() throws Exception {
        assertTrue(game.read("config.json").contains("\"schemaVersion\": 5"));
        assertEquals(8, game.read("tags.json").split("\"preset\"").length - 1);
        String out = game.run("world single MyWorld", "bind key.waydot.quick Q", "key Q", "tick");
        assertTrue(out.contains("[action bar] Created waypoint Waypoint 1"), out);
        assertTrue(game.waypointFile().contains("\"name\": \"Waypoint 1\""));
    }
}
