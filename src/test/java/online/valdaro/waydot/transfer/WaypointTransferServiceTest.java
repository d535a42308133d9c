/*
 * Checks exporting waypoints to a file, previewing an import against the world's waypoints, and
 * applying it. The setup exports four entries with their tag and previews the file against the
 * world's Home and Mine, and each test inspects or applies that same preview. The duplicate mode
 * decides whether a matching entry is added as new or replaces the existing waypoint, while exact
 * copies are skipped in both modes. Applying also leaves a backup with reason before_import.
 */
package online.valdaro.waydot.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import online.valdaro.waydot.World;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.waypoint.Waypoint;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointTransferServiceTest {
    @TempDir
    Path dir;
    World world;
    Waypoint home;
    WaypointTransferService.ImportPreview preview;

    /** The world holds Home and Mine; the file holds Home (same place), Mine (moved), Lake (new, tagged) and Lake again. */
    @BeforeEach
    void exportAndPreview() throws Exception {
        world = World.in(dir);
        home = World.waypoint("Home", 1, 2, 3);
        world.waypoints.add(home);
        world.waypoints.add(World.waypoint("Mine", 5, 5, 5));
        WaypointTag camp = WaypointTag.custom("Camp", null, 0);
        Waypoint lake = World.waypoint("Lake", 7, 7, 7);
        // Lake carries the Camp tag, which is exported with it.
        lake.tagId = camp.id;
        // Same name as Mine in another case but at a new position: a match that is not an exact
        // copy.
        Waypoint moved = World.waypoint("MINE", 9, 9, 9);
        // lake is listed twice, so the file repeats one id.
        Path file = world.transfers.exportWaypoints(WaypointTransferService.Format.JSON,
                List.of(World.waypoint("home", 1, 2, 3), moved, lake, lake), List.of(camp), "ctx", "My World!");
        // The file name starts from the world name with unsafe characters replaced by underscores,
        // so My World! becomes My_World_ followed by a dash.
        assertTrue(file.getFileName().toString().startsWith("My_World_-"));
        preview = world.transfers.preview(file, world.waypoints.all());
    }

    @Test
    void thePreviewCountsInvalidExactAndMatchingEntries() {
        assertTrue(preview.usable());
        // Four entries less the repeated Lake leave 3. home at 1,2,3 equals Home exactly, and MINE
        // matches Mine by name.
        assertEquals(3, preview.waypoints().size());
        assertEquals(1, preview.invalidEntries(), "a repeated id");
        assertEquals(1, preview.exactDuplicates());
        assertEquals(1, preview.matchingEntries());
        // Only Camp is listed, because it is the only tag a waypoint in the file carries.
        assertEquals(1, preview.tags().size(), "only the tags the waypoints carry");
    }

    @Test
    void skipExactImportsTheRestAsNewWaypointsWithTheirTagsMapped() {
        var result = world.transfers.apply(preview, WaypointTransferService.DuplicateMode.SKIP_EXACT,
                world.waypoints, world.tags, world.backups, world.config.get());
        // home is skipped as exact, while MINE and Lake are added as new, so the world now holds 4
        // waypoints.
        assertEquals(List.of(2, 0, 1), List.of(result.imported(), result.replaced(), result.skipped()));
        assertEquals(4, world.waypoints.all().size());
        Waypoint lake = world.waypoints.all().stream().filter(waypoint -> waypoint.name.equals("Lake")).findFirst().orElseThrow();
        // The imported Lake's tag id resolves to the imported Camp.
        assertEquals("Camp", world.tags.find(lake.tagId).orElseThrow().name);
        assertFalse(preview.waypoints().stream().anyMatch(waypoint -> waypoint.id.equals(lake.id)), "imported with a new id");
        assertTrue(world.backups.list(world.waypoints.contextKey()).stream().anyMatch(entry -> entry.reason().equals("before_import")));
    }

    @Test
    void replaceMatchingUpdatesInPlaceAndKeepsTheId() {
        // Mine is second in the world's list.
        String mineId = world.waypoints.all().get(1).id;
        var result = world.transfers.apply(preview, WaypointTransferService.DuplicateMode.REPLACE_MATCHING,
                world.waypoints, world.tags, world.backups, world.config.get());
        // home is still skipped as exact, MINE overwrites Mine in place, and Lake is new.
        assertEquals(List.of(1, 1, 1), List.of(result.imported(), result.replaced(), result.skipped()));
        Waypoint mine = world.waypoints.all().get(1);
        assertEquals(List.of(mineId, "MINE", 9), List.of(mine.id, mine.name, mine.x));
    }

    @Test
    void unusableFilesAndUnwritableWorldsAreRefused() throws Exception {
        // The only entry has no id, so nothing usable remains.
        Path empty = Files.writeString(dir.resolve("empty.json"), "{\"waypoints\": [{\"name\": \"no id\"}]}");
        assertEquals("error.waydot.import_empty", world.transfers.preview(empty, List.of()).errorKey());
        // A top-level array instead of an object is unreadable.
        Path broken = Files.writeString(dir.resolve("broken.json"), "[]");
        assertEquals("error.waydot.import_unreadable", world.transfers.preview(broken, List.of()).errorKey());
        // Corrupting the world's waypoint file and reloading leaves the manager unusable, so apply
        // refuses with import_unavailable.
        Files.writeString(world.waypoints.storage().path(world.waypoints.contextKey()), "{ broken");
        world.waypoints.reload();
        var result = world.transfers.apply(preview, WaypointTransferService.DuplicateMode.SKIP_EXACT,
                world.waypoints, world.tags, world.backups, world.config.get());
        assertEquals("error.waydot.import_unavailable", result.errorKey());
    }
}
