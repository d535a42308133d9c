/*
 * Checks how the config manager repairs values and when it refuses to overwrite its file. The load
 * helper writes the given text to config/waydot/config.json under a temporary game folder and
 * loads a fresh manager from it. The tests check repaired fields, that save leaves a blank,
 * newer-schema or unparseable file exactly as written, and that reset writes defaults.
 */
package online.valdaro.waydot.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConfigManagerTest {
    @TempDir
    Path dir;

    ConfigManager load(String content) throws Exception {
        FabricLoader.getInstance().setGameDir(dir);
        Path file = dir.resolve("config/waydot/config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        ConfigManager manager = new ConfigManager();
        manager.load();
        return manager;
    }

    @Test
    void validationClampsRangesAndReplacesUnknownChoices() {
        WaydotConfig config = new WaydotConfig();
        config.markerScale = Double.NaN;
        config.maximumDeathWaypoints = 0;
        config.deathWaypointColor = 0x00123456;
        config.distanceStyle = "furlongs";
        config.deathNameFormat = "x".repeat(70);
        config.backupRetentionDays = -4;
        config.lastSort = "random";
        config.validate();
        // NaN scale falls back to 1.0, zero death waypoints rises to 1, and the colour gains full
        // alpha (0x00123456 becomes 0xFF123456).
        assertEquals(1.0, config.markerScale);
        assertEquals(1, config.maximumDeathWaypoints);
        assertEquals(0xFF123456, config.deathWaypointColor);
        assertEquals("metric", config.distanceStyle);
        // The 70-character format is cut to 64, negative retention becomes 0, and unknown choices
        // become metric and distance.
        assertEquals(64, config.deathNameFormat.length());
        assertEquals(0, config.backupRetentionDays);
        assertEquals("distance", config.lastSort);
    }

    /** A blank, newer or unreadable file is never overwritten; what can be read still applies. */
    @ParameterizedTest
    @ValueSource(strings = {"  ", "{\"schemaVersion\": 9, \"showNames\": false}", "{ not json"})
    void unsafeFilesAreLeftUntouched(String content) throws Exception {
        ConfigManager manager = load(content);
        // Only the schema-9 text sets showNames to false, so showNames is false exactly when the
        // content contains 9; the blank and broken texts leave the default true.
        assertEquals(content.contains("9"), !manager.get().showNames);
        manager.get().renderingEnabled = false;
        manager.save();
        // Even after a changed setting and a save, the file must still hold the original text.
        assertEquals(content, Files.readString(manager.getPath()));
    }

    @Test
    void resetLiftsTheBlockAndWritesDefaults() throws Exception {
        ConfigManager manager = load("{\"schemaVersion\": 9, \"showNames\": false}");
        manager.reset();
        assertTrue(manager.get().showNames);
        // reset clears the block, so defaults are written and the file now carries schemaVersion
        // 5.
        assertTrue(Files.readString(manager.getPath()).contains("\"schemaVersion\": 5"));
    }
}
