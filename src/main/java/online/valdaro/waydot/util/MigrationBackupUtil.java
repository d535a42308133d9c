package online.valdaro.waydot.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.Waydot;

/** Keeps recoverable copies before Waydot rewrites old persistent files. */
@Environment(EnvType.CLIENT)
public final class MigrationBackupUtil {
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);
    private static final Path DIRECTORY =
            FabricLoader.getInstance().getConfigDir().resolve("waydot/backups/migrations");

    private MigrationBackupUtil() {}

    /** A missing source is a successful no-op. Existing sources must be backed up successfully. */
    public static boolean backup(Path source, String category) {
        // Anything that is not a regular file, whether missing or a directory, counts as nothing
        // to protect and returns true.
        if (!Files.isRegularFile(source)) {
            return true;
        }
        try {
            Files.createDirectories(DIRECTORY);
            String sourceName = safePart(source.getFileName().toString());
            String backupName = safePart(category) + '-' + TIMESTAMP.format(LocalDateTime.now()) + '-' + sourceName;
            Path target = DIRECTORY.resolve(backupName);
            // On a name clash, the timestamp is taken again and the first 8 characters of a random
            // UUID are added. Because Files.copy is called without a replace option, a target that
            // still exists throws, and the method returns false.
            if (Files.exists(target)) {
                target = DIRECTORY.resolve(safePart(category) + '-' + TIMESTAMP.format(LocalDateTime.now())
                        + '-' + UUID.randomUUID().toString().substring(0, 8) + '-' + sourceName);
            }
            Files.copy(source, target);
            // The check compares sizes only; a copy of equal length with different bytes would
            // pass.
            if (!Files.isRegularFile(target) || Files.size(target) != Files.size(source)) {
                Waydot.LOGGER.error("Migration backup validation failed for {}", source.getFileName());
                return false;
            }
            Waydot.LOGGER.info("Created migration backup {}", target.getFileName());
            return true;
        } catch (Exception exception) {
            Waydot.LOGGER.error("Could not back up {} before migration: {}", source.getFileName(), exception.getMessage());
            return false;
        }
    }

    public static Path directory() {
        return DIRECTORY;
    }

    /**
     * Same character filter as the automatic backups, but null or blank input becomes "data".
     */
    private static String safePart(String value) {
        String safe = value == null ? "data" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return safe.isBlank() ? "data" : safe;
    }
}
