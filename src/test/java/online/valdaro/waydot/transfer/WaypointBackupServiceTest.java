/*
 * Checks automatic and manual waypoint backups for one world context. Each test builds a World in
 * a temporary folder, and backups are listed by the waypoint manager's context key. The tests
 * cover when changes trigger a backup, pruning by count and by age, and refusing to restore a
 * backup that has an invalid entry.
 */
package online.valdaro.waydot.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import online.valdaro.waydot.World;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointBackupServiceTest {
    @TempDir
    Path dir;

    @Test
    void changesBackUpAtMostOnceInTenMinutesAndOnlyWhileSwitchedOn() {
        World world = World.in(dir);
        world.config.get().automaticBackups = false;
        // With automatic backups off, adding a waypoint writes no backup.
        world.waypoints.add(World.waypoint("A", 0, 0, 0));
        assertEquals(0, world.backups.list(world.waypoints.contextKey()).size());
        world.config.get().automaticBackups = true;
        world.waypoints.add(World.waypoint("B", 0, 0, 0));
        // B triggers a change backup; C comes within ten minutes of it, so there is still only
        // one.
        world.waypoints.add(World.waypoint("C", 0, 0, 0));
        assertEquals(1, world.backups.list(world.waypoints.contextKey()).size());
        assertEquals("change", world.backups.list(world.waypoints.contextKey()).get(0).reason());
    }

    @Test
    void backupsArePrunedByCountAndByAge() throws Exception {
        World world = World.in(dir);
        String key = world.waypoints.contextKey();
        world.config.get().backupMaximumPerContext = 2;
        world.config.get().backupRetentionDays = 1;
        world.backups.createSafetyBackup(world.waypoints, "manual", world.config.get());
        Path old = world.backups.list(key).get(0).path();
        // Ages the first backup two days, past the one-day retention, so the next backup prunes
        // it.
        Files.setLastModifiedTime(old, FileTime.from(Instant.now().minus(2, ChronoUnit.DAYS)));
        world.backups.createSafetyBackup(world.waypoints, "manual", world.config.get());
        assertFalse(Files.exists(old), "older than the retention");
        world.backups.createSafetyBackup(world.waypoints, "before-restore", world.config.get());
        world.backups.createSafetyBackup(world.waypoints, "manual", world.config.get());
        // Four were created, the aged one was removed, and the limit of 2 drops the oldest of the
        // remaining three.
        assertEquals(2, world.backups.list(key).size());
    }

    @Test
    void aBackupWithAnInvalidEntryIsNeverRestored() throws Exception {
        World world = World.in(dir);
        world.waypoints.add(World.waypoint("Keep", 0, 0, 0));
        world.backups.createSafetyBackup(world.waypoints, "manual", world.config.get());
        WaypointBackupService.BackupEntry entry = world.backups.list(world.waypoints.contextKey()).get(0);
        // An empty name makes one entry invalid; restore then refuses the whole backup and the
        // current waypoints stay as they were.
        Files.writeString(entry.path(), Files.readString(entry.path()).replace("\"name\": \"Keep\"", "\"name\": \"\""));
        WaypointBackupService.RestoreResult result = world.backups.restore(entry, world.waypoints, world.config.get());
        assertEquals("error.waydot.backup_restore_unavailable", result.errorKey());
        assertEquals("Keep", world.waypoints.all().get(0).name);
    }
}
