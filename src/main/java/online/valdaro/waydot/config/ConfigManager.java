/*
 * Loads, migrates and saves the mod's settings JSON under the config directory at
 * waydot/config.json. load rebuilds state from the file and decides whether later writes are
 * allowed; save and reset go through write, which refuses to touch the file while writes are
 * blocked. Writes are blocked when the file is blank, uses a newer schema, cannot be parsed, or
 * needs migration but its safety backup fails, so the file on disk stays as it was while safe
 * values are used in memory. Older schemas are migrated by backing up the file, parsing it,
 * validating it and writing it back.
 */
package online.valdaro.waydot.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.util.JsonUtil;
import online.valdaro.waydot.util.MigrationBackupUtil;

@Environment(EnvType.CLIENT)
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path path = FabricLoader.getInstance().getConfigDir().resolve("waydot/config.json");
    private WaydotConfig config = new WaydotConfig();
    /**
     * Set by load when overwriting the source file could lose its contents; only load and reset
     * clear it.
     */
    private boolean writesBlocked;
    /**
     * Keeps the blocked-write error to one log line per load or reset.
     */
    private boolean writeBlockLogged;

    public WaydotConfig get() {
        return config;
    }

    public void load() {
        writesBlocked = false;
        writeBlockLogged = false;
        config = new WaydotConfig();
        // A missing file gets the defaults written, since writesBlocked was just cleared.
        if (!Files.isRegularFile(path)) {
            save();
            return;
        }
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            if (json.isBlank()) {
                writesBlocked = true;
                Waydot.LOGGER.warn("Waydot settings file is empty; defaults are in memory and the source file was left unchanged");
            } else {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                int sourceSchema = readSchema(object);
                if (sourceSchema > WaydotConfig.CURRENT_SCHEMA_VERSION) {
                    writesBlocked = true;
                    Waydot.LOGGER.warn("Waydot settings use unsupported schema {}; compatible fields are read-only", sourceSchema);
                }
                boolean migrating = sourceSchema < WaydotConfig.CURRENT_SCHEMA_VERSION;
                // The backup is taken only when migrating; for example, source schema 3 is backed
                // up under the label "config-v3".
                boolean backupReady = !migrating || MigrationBackupUtil.backup(path, "config-v" + sourceSchema);
                if (migrating && !backupReady) {
                    writesBlocked = true;
                    Waydot.LOGGER.error("Waydot settings migration remains in memory because its safety backup failed");
                }
                // Parsing still happens when writes are blocked, so matching fields from a newer
                // schema are used in memory.
                WaydotConfig parsed = GSON.fromJson(object, WaydotConfig.class);
                if (parsed != null) config = parsed;
                config.validate();
                // The migrated file is rewritten only after a successful backup; if write fails,
                // the success message is not logged.
                if (migrating && backupReady && write()) {
                    Waydot.LOGGER.info("Migrated Waydot settings schema {} to {}", sourceSchema, WaydotConfig.CURRENT_SCHEMA_VERSION);
                }
            }
        } catch (Exception exception) {
            // Reached on a malformed file, a non-object root or an invalid schemaVersion; config
            // keeps the defaults set above, because parsed is only assigned after fromJson
            // succeeds.
            writesBlocked = true;
            Waydot.LOGGER.warn("Could not read Waydot settings; using safe defaults: {}", exception.getMessage());
        }
        // Validating again puts every path, defaults included, into range before get() exposes the
        // config.
        config.validate();
    }

    public void save() {
        write();
    }

    private boolean write() {
        if (writesBlocked) {
            if (!writeBlockLogged) {
                Waydot.LOGGER.error("Waydot settings were not written because overwriting the source file would be unsafe");
                writeBlockLogged = true;
            }
            return false;
        }
        // Validating before serializing makes the saved file carry clamped values and the current
        // schemaVersion.
        config.validate();
        try {
            JsonUtil.writeAtomic(path, GSON.toJson(config));
            return true;
        } catch (Exception exception) {
            Waydot.LOGGER.error("Could not save Waydot settings: {}", exception.getMessage());
            return false;
        }
    }

    public void reset() {
        writesBlocked = false;
        writeBlockLogged = false;
        config = new WaydotConfig();
        save();
    }

    public Path getPath() {
        return path;
    }

    private int readSchema(JsonObject object) {
        // A file without schemaVersion counts as schema 1, so it is migrated.
        if (!object.has("schemaVersion")) return 1;
        try {
            // Values below 1 are raised to 1, for example 0 becomes 1; a non-numeric value throws,
            // and load catches that and blocks writes.
            return Math.max(1, object.get("schemaVersion").getAsInt());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Invalid settings schemaVersion", exception);
        }
    }
}
