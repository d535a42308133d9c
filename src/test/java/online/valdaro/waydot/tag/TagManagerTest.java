/*
 * Checks how the tag manager loads, seeds, saves and imports tags in the game folder. Each test
 * points the loader at a fresh temporary folder and loads a new manager, which seeds presets when
 * no file exists. The tests cover rolling back after a failed save, mapping tags on import, and
 * the read-only state left by a file with a bad entry.
 */
package online.valdaro.waydot.tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagManagerTest {
    @TempDir
    Path dir;
    TagManager tags;

    @BeforeEach
    void load() {
        FabricLoader.getInstance().setGameDir(dir);
        tags = new TagManager();
        tags.load();
    }

    @Test
    void aMissingFileIsSeededWithTheEightPresetsInOrder() {
        assertEquals(8, tags.all().size());
        assertEquals("waydot:base", tags.all().get(0).id);
        assertEquals("Base", tags.all().get(0).displayNameString());
        // The last preset has sort order 7, matching its position among the eight.
        assertEquals(7, tags.all().get(7).sortOrder);
        assertTrue(tags.isAuthoritative() && tags.isWritable());
    }

    @Test
    void aFailedSaveRollsTheChangeBack() throws Exception {
        Files.delete(tags.path());
        // A non-empty directory now stands where the file was, so every save fails.
        Files.createDirectories(tags.path().resolve("blocker"));
        // Each change fails to save and is undone: create returns null, remove returns false, and
        // move leaves the order as it was.
        assertNull(tags.create("Camp", null));
        assertFalse(tags.remove(tags.all().get(0)));
        tags.move(tags.all().get(0), 1);
        assertEquals(8, tags.all().size());
        assertEquals("waydot:base", tags.all().get(0).id);
    }

    @Test
    void importMapsByIdThenByDisplayNameAndAppendsTheRest() {
        WaypointTag sameId = new WaypointTag("waydot:farm", "Fields", null, 0, null);
        WaypointTag sameName = WaypointTag.custom("  base ", null, 0);
        WaypointTag fresh = WaypointTag.custom("Camp", 0x123456, 0);
        WaypointTag invalid = WaypointTag.custom("", null, 0);
        Map<String, String> mappings = tags.importMissing(List.of(sameId, sameName, fresh, invalid));
        // sameId matches by id, sameName matches Base after trimming and ignoring case, fresh
        // keeps its own id, and the blank-named tag is left out.
        assertEquals(Map.of("waydot:farm", "waydot:farm", sameName.id, "waydot:base", fresh.id, fresh.id), mappings);
        // Only Camp is appended, giving 8 + 1.
        assertEquals(9, tags.all().size());
        // The stored colour gains full alpha: 0x123456 becomes 0xFF123456.
        assertEquals(0xFF123456, tags.find(fresh.id).orElseThrow().color);
        assertEquals("  base ", sameName.name, "the caller's tag is not repaired");
    }

    @Test
    void aFileWithABadEntryIsReadButBlocksWrites() throws Exception {
        Files.writeString(tags.path(), "{\"tags\": [{\"id\": \"waydot:camp\", \"name\": \"Camp\"}, {\"id\": \"Bad Id\", \"name\": \"X\"}]}");
        tags.load();
        // The camp entry is read and the bad id dropped. The manager is then neither writable nor
        // authoritative, so restoreDefaults adds nothing and the import maps nothing.
        assertEquals(1, tags.all().size());
        assertFalse(tags.isWritable() || tags.isAuthoritative());
        assertEquals(0, tags.restoreDefaults());
        assertTrue(tags.importMissing(List.of(WaypointTag.custom("Other", null, 0))).isEmpty());
    }
}
