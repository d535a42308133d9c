/*
 * Writes JSON backups of the current world's waypoints and tags under the config directory's
 * waydot/backups/automatic folder, with one subfolder per sanitized context key, and lists,
 * previews, restores, exports and deletes them. create writes a backup through the transfer
 * service, reads it back, and deletes it if the check fails; only a backup that passes the check
 * triggers pruning. Change-driven backups are throttled per context through lastPeriodicBackup,
 * and successful safety backups reset that same clock. Every operation that takes a BackupEntry
 * first checks that its path is a regular file inside the backup folder. A restore proceeds only
 * after a safety backup succeeds.
 */
package online.valdaro.waydot.transfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.config.WaydotConfig;
import online.valdaro.waydot.tag.TagManager;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.waypoint.Waypoint;
import online.valdaro.waydot.waypoint.WaypointManager;

/**
 * Creates per-world automatic backups and restores them.
 *
 * <p>A restore always creates a safety backup first and replaces the current world's
 * collection.</p>
 */
@Environment(EnvType.CLIENT)
public final class WaypointBackupService {
    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms between change-driven backups of one context.
     */
    private static final long PERIODIC_INTERVAL_MS = 10L * 60L * 1000L;
    /**
     * Millisecond precision keeps most names distinct; create still appends a counter when a name
     * is already taken.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);

    private final Path directory;
    private final WaypointTransferService transfers;
    private final TagManager tags;
    /**
     * Time of the last successful backup per context key. It starts empty, so the first change in
     * a context reads 0 and backs up at once.
     */
    private final Map<String, Long> lastPeriodicBackup = new HashMap<>();

    public WaypointBackupService(WaypointTransferService transfers, TagManager tags) {
        this.directory = FabricLoader.getInstance().getConfigDir().resolve("waydot/backups/automatic");
        this.transfers = transfers;
        this.tags = tags;
    }

    /**
     * Skips when automatic backups are off or there is no context. The time is stored only after
     * create succeeds, so a failed attempt is retried on the next change. For example, with the
     * previous backup at 1,000,000 ms and now at 1,500,000 ms, the gap of 500,000 is below 600,000
     * and nothing is written.
     */
    public void onMeaningfulChange(WaypointManager manager, WaydotConfig config) {
        if (!config.automaticBackups || manager.contextKey() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long previous = lastPeriodicBackup.getOrDefault(manager.contextKey(), 0L);
        if (now - previous < PERIODIC_INTERVAL_MS) {
            return;
        }
        if (create(manager, "change", config)) {
            lastPeriodicBackup.put(manager.contextKey(), now);
        }
    }

    /** Creates an immediate protective backup before a risky collection change. */
    public boolean createSafetyBackup(WaypointManager manager, String reason, WaydotConfig config) {
        // Unlike onMeaningfulChange, this ignores config.automaticBackups and the interval; it
        // only needs a context.
        if (manager.contextKey() == null) {
            return false;
        }
        boolean created = create(manager, reason, config);
        // Resetting the clock stops a change that arrives right after a safety backup from writing
        // a near-duplicate.
        if (created) {
            lastPeriodicBackup.put(manager.contextKey(), System.currentTimeMillis());
        }
        return created;
    }

    /**
     * prune relies on the newest-first order. Only regular files that are not links and end in
     * ".json" (any case) are listed, sorted by modification time. A missing folder or an I/O error
     * yields an empty list.
     */
    public List<BackupEntry> list(String contextKey) {
        if (contextKey == null) {
            return List.of();
        }
        Path contextDirectory = contextDirectory(contextKey);
        if (!Files.isDirectory(contextDirectory)) {
            return List.of();
        }
        try (Stream<Path> stream = Files.list(contextDirectory)) {
            return stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .map(this::entry)
                    .sorted(Comparator.comparingLong(BackupEntry::createdAt).reversed())
                    .toList();
        } catch (IOException exception) {
            Waydot.LOGGER.warn("Could not list Waydot backups for {}: {}", contextKey, exception.getMessage());
            return List.of();
        }
    }

    public BackupPreview preview(BackupEntry entry) {
        // The path guard keeps previews, and so restores and exports, limited to files inside the
        // backup folder.
        if (entry == null || !insideBackupDirectory(entry.path)) {
            return BackupPreview.failed("error.waydot.backup_invalid");
        }
        try {
            WaypointTransferService.ParsedData parsed = transfers.read(entry.path);
            return new BackupPreview(true, parsed.waypoints(), parsed.tags(), parsed.invalidEntries(), null);
        } catch (Exception exception) {
            Waydot.LOGGER.warn("Could not preview backup {}: {}", entry.path.getFileName(), exception.getMessage());
            return BackupPreview.failed("error.waydot.backup_invalid");
        }
    }

    /**
     * Restores a backup, mapping each waypoint's tag to an imported or existing tag and clearing
     * tags that are not known afterwards.
     */
    public RestoreResult restore(
            BackupEntry entry,
            WaypointManager manager,
            WaydotConfig config) {
        BackupPreview preview = preview(entry);
        // A backup with any unreadable entries is refused as a whole, rather than restoring only
        // part of it.
        if (!preview.valid || preview.invalidEntries > 0 || !manager.isLoaded() || !manager.isWritable()) {
            return RestoreResult.failed("error.waydot.backup_restore_unavailable");
        }
        // The safety backup comes before any tag import or replacement, so if it fails the current
        // collection is untouched.
        if (!createSafetyBackup(manager, "before-restore", config)) {
            return RestoreResult.failed("error.waydot.backup_safety_failed");
        }

        // The returned map is looked up by each waypoint's tag id from the backup. A mapped id
        // wins; otherwise the id is kept only if tags.contains it; otherwise it becomes null. For
        // example, an id absent from both ends up null.
        Map<String, String> mappings = tags.importMissing(preview.tags);
        List<Waypoint> restored = new ArrayList<>();
        for (Waypoint source : preview.waypoints) {
            Waypoint waypoint = source.copy();
            if (waypoint.tagId != null) {
                String mapped = mappings.get(waypoint.tagId);
                if (mapped == null && tags.contains(waypoint.tagId)) {
                    mapped = waypoint.tagId;
                }
                waypoint.tagId = mapped;
            }
            restored.add(waypoint);
        }

        // If replacement fails, the safety backup written above stays on disk.
        if (!manager.replaceAllSafely(restored)) {
            return RestoreResult.failed("error.waydot.backup_restore_failed");
        }
        return new RestoreResult(true, restored.size(), null);
    }

    /** Exports a validated backup as JSON. */
    public Path exportCopy(BackupEntry entry, String contextKey, String exportLabel) throws IOException {
        // Partially invalid backups are refused with an IOException. The export is always JSON and
        // carries the caller's context key and label.
        BackupPreview preview = preview(entry);
        if (!preview.valid || preview.invalidEntries > 0) {
            throw new IOException("Invalid backup");
        }
        return transfers.exportWaypoints(
                WaypointTransferService.Format.JSON,
                preview.waypoints,
                preview.tags,
                contextKey,
                exportLabel);
    }

    /**
     * Returns false for paths outside the folder, for files already gone (deleteIfExists returns
     * false), and on I/O errors, which are logged.
     */
    public boolean delete(BackupEntry entry) {
        if (entry == null || !insideBackupDirectory(entry.path)) {
            return false;
        }
        try {
            return Files.deleteIfExists(entry.path);
        } catch (IOException exception) {
            Waydot.LOGGER.warn("Could not delete backup {}: {}", entry.path.getFileName(), exception.getMessage());
            return false;
        }
    }

    public Path directory() {
        return directory;
    }

    /**
     * Names follow "<yyyyMMdd-HHmmss-SSS>-<sanitized reason>.json". On a clash, "-2", "-3" and so
     * on are appended until the name is free. Any exception is logged and reported as false.
     */
    private boolean create(WaypointManager manager, String reason, WaydotConfig config) {
        try {
            Path contextDirectory = contextDirectory(manager.contextKey());
            Files.createDirectories(contextDirectory);
            String base = TIMESTAMP.format(LocalDateTime.now()) + "-" + safePart(reason);
            Path target = contextDirectory.resolve(base + ".json");
            int index = 2;
            while (Files.exists(target)) {
                target = contextDirectory.resolve(base + "-" + index + ".json");
                index++;
            }
            transfers.writeBackup(
                    target,
                    manager.contextKey(),
                    manager.all(),
                    tags.all(),
                    reason);
            // Reading the file back catches writes that cannot be parsed. Any invalid entry, or a
            // waypoint count that differs from the manager's, removes the file.
            WaypointTransferService.ParsedData check = transfers.read(target);
            if (check.invalidEntries() > 0 || check.waypoints().size() != manager.all().size()) {
                Files.deleteIfExists(target);
                Waydot.LOGGER.error("Waydot backup validation failed for {}", manager.contextKey());
                return false;
            }
            // Pruning runs only after a verified write, so a bad backup never evicts older good
            // ones.
            prune(manager.contextKey(), config.backupMaximumPerContext, config.backupRetentionDays);
            Waydot.LOGGER.info("Created Waydot {} backup {}", reason, target.getFileName());
            return true;
        } catch (Exception exception) {
            Waydot.LOGGER.error("Could not create Waydot {} backup: {}", reason, exception.getMessage());
            return false;
        }
    }

    /**
     * Works on the newest-first list: every entry at an index of maximum or more is deleted, as is
     * anything older than the retention window. A maximum of 0 or less removes every listed file,
     * including the one just written. A retentionDays of 0 or less turns the age limit off through
     * Long.MIN_VALUE; 7 days gives a cutoff of now minus 604,800,000 ms.
     */
    private void prune(String contextKey, int maximum, int retentionDays) {
        List<BackupEntry> entries = list(contextKey);
        long oldestAllowed = retentionDays <= 0
                ? Long.MIN_VALUE
                : System.currentTimeMillis() - retentionDays * 24L * 60L * 60L * 1000L;
        for (int index = 0; index < entries.size(); index++) {
            BackupEntry entry = entries.get(index);
            if (index >= maximum || entry.createdAt < oldestAllowed) {
                try {
                    Files.deleteIfExists(entry.path);
                } catch (IOException exception) {
                    Waydot.LOGGER.warn("Could not prune old backup {}: {}",
                            entry.path.getFileName(), exception.getMessage());
                }
            }
        }
    }

    /**
     * createdAt comes from the file's modification time, not from its name; a read error gives 0,
     * which sorts last. The reason is the text after the third dash, minus ".json" and any
     * trailing "-<digits>", with dashes turned into underscores. For example,
     * "D-T-M-before-restore-2.json" gives "before_restore". Names with fewer than three dashes
     * give "backup".
     */
    private BackupEntry entry(Path path) {
        long created;
        try {
            created = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException exception) {
            created = 0L;
        }
        String name = path.getFileName().toString();
        int firstDash = name.indexOf('-');
        int secondDash = firstDash < 0 ? -1 : name.indexOf('-', firstDash + 1);
        int reasonStart = secondDash < 0 ? -1 : name.indexOf('-', secondDash + 1);
        int reasonEnd = name.toLowerCase(Locale.ROOT).endsWith(".json") ? name.length() - 5 : name.length();
        String reason = reasonStart < 0 ? "backup" :
                name.substring(reasonStart + 1, reasonEnd).replaceFirst("-\\d+$", "").replace('-', '_');
        return new BackupEntry(path, created, reason);
    }

    private boolean insideBackupDirectory(Path path) {
        if (path == null) {
            return false;
        }
        // Normalizing the absolute path collapses ".." segments, so a path that climbs out of the
        // backup folder fails startsWith. Links are rejected as well.
        Path normalized = path.toAbsolutePath().normalize();
        return normalized.startsWith(directory.toAbsolutePath().normalize())
                && Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS);
    }

    private Path contextDirectory(String contextKey) {
        return directory.resolve(safePart(contextKey));
    }

    /**
     * Replaces each character other than letters, digits, '.', '_' and '-' with '_'. For example,
     * "a b/c" becomes "a_b_c". A null or blank result becomes "unknown".
     */
    private String safePart(String value) {
        String safe = value == null ? "unknown" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isBlank() ? "unknown" : safe;
    }

    @Environment(EnvType.CLIENT)
    public record BackupEntry(Path path, long createdAt, String reason) {
        public Instant instant() {
            return Instant.ofEpochMilli(createdAt);
        }
    }

    /**
     * failed returns valid false, empty lists, zero invalid entries and the given error key; on
     * success errorKey is null.
     */
    @Environment(EnvType.CLIENT)
    public record BackupPreview(
            boolean valid,
            List<Waypoint> waypoints,
            List<WaypointTag> tags,
            int invalidEntries,
            String errorKey) {
        public static BackupPreview failed(String errorKey) {
            return new BackupPreview(false, List.of(), List.of(), 0, errorKey);
        }
    }

    @Environment(EnvType.CLIENT)
    public record RestoreResult(boolean success, int restored, String errorKey) {
        public static RestoreResult failed(String errorKey) {
            return new RestoreResult(false, 0, errorKey);
        }
    }
}
