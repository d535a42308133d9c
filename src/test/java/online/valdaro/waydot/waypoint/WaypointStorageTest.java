/*
 * Tests WaypointStorage.load on hand-written files under a temporary game folder. A file without a
 * schema version is backed up and rewritten at version 2. A file with bad or unknown content is
 * loaded as far as it goes, then left unchanged and read-only.
 */
package online.valdaro.waydot.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.util.MigrationBackupUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class WaypointStorageTest {
    /**
     * One version-1 entry; the two %s places take the id and the name.
     */
    static final String ENTRY = "{\"id\": \"%s\", \"name\": \"%s\", \"dimension\": \"minecraft:overworld\", \"x\": 1, \"y\": 2, \"z\": 3}";
    static final String FIRST = "11111111-1111-4111-8111-111111111111";
    @TempDir
    Path dir;
    WaypointStorage storage;

    @BeforeEach
    void create() {
        // The loader's game folder is set before the storage is built, so storage paths and
        // backups land in this run's temp folder.
        FabricLoader.getInstance().setGameDir(dir);
        storage = new WaypointStorage();
    }

    /**
     * Writes raw content at the path the storage uses for the key, creating its parent folders
     * first.
     */
    Path write(String key, String content) throws Exception {
        Path file = storage.path(key);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    @Test
    void anOlderFileIsBackedUpThenRewritten() throws Exception {
        // The temp folder's name goes into the key, so the backup prefix matched below belongs to
        // this run's file.
        String key = "migrate_" + dir.getFileName();
        Path file = write(key, "{\"waypoints\": [" + ENTRY.formatted(FIRST, "Home") + "]}");
        assertEquals(1, storage.load(key).size());
        // A successful load of a version-1 file must leave the file rewritten at schema version 2.
        assertTrue(Files.readString(file).contains("\"schemaVersion\": 2"));
        try (var backups = Files.list(MigrationBackupUtil.directory())) {
            assertTrue(backups.anyMatch(backup -> backup.getFileName().toString().startsWith(key + "-waypoints-v1-")));
        }
    }

    /** Invalid or repeated entries, a missing list, a newer schema, a blank or unreadable file: never rewritten. */
    @ParameterizedTest
    @ValueSource(strings = {
            "{\"schemaVersion\": 2, \"waypoints\": [" + "{\"id\": \"" + FIRST + "\", \"name\": \"A\", \"dimension\": \"minecraft:overworld\"},"
                    + "{\"id\": \"" + FIRST + "\", \"name\": \"B\", \"dimension\": \"minecraft:overworld\"}]}",
            "{\"schemaVersion\": 2, \"waypoints\": [{\"id\": \"" + FIRST + "\", \"name\": \"\", \"dimension\": \"minecraft:overworld\"}]}",
            "{\"schemaVersion\": 2}",
            "{\"schemaVersion\": 3, \"waypoints\": []}",
            " ",
            "[1, 2"})
    void anUnsafeFileLeavesTheContextReadOnly(String content) throws Exception {
        Path file = write("unsafe", content);
        List<Waypoint> loaded = storage.load("unsafe");
        // Only the two-entry case names "B", so it alone should load one entry; every other case
        // loads nothing.
        assertEquals(content.contains("\"B\"") ? 1 : 0, loaded.size(), "the first of two repeated ids is kept");
        assertFalse(storage.isWritable("unsafe"));
        // Even saving an empty list must fail, leaving the file byte for byte as written.
        assertFalse(storage.save("unsafe", List.of()));
        assertEquals(content, Files.readString(file));
    }
}
