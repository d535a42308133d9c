/*
 * Reads and writes one JSON file per context key under the config folder's waydot/waypoints
 * directory, wrapping the list in an object that carries schemaVersion. load rebuilds the list
 * entry by entry. Whenever something looks unsafe (an empty or unreadable file, a newer or invalid
 * schema, a missing array, an invalid or repeated entry, or a failed migration backup), it marks
 * the context read-only, and save then refuses to overwrite it until the next load. An older
 * schema is backed up and rewritten at the current version when every entry loaded.
 */
package online.valdaro.waydot.waypoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.util.JsonUtil;
import online.valdaro.waydot.util.MigrationBackupUtil;

/** Per-world waypoint storage; files that could not be read safely are marked read-only. */
@Environment(EnvType.CLIENT)
public final class WaypointStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    public static final int CURRENT_SCHEMA_VERSION = 2;
    private final Path directory = FabricLoader.getInstance().getConfigDir().resolve("waydot/waypoints");
    /**
     * Context keys whose file must not be overwritten. A key is removed at the start of each load
     * of that key.
     */
    private final Set<String> readOnlyContexts = new HashSet<>();
    /**
     * Makes the refused-write error log only once per context until the next load.
     */
    private final Set<String> writeBlockLogged = new HashSet<>();

    public List<Waypoint> load(String contextKey) {
        List<Waypoint> result = new ArrayList<>();
        Path path = path(contextKey);
        readOnlyContexts.remove(contextKey);
        writeBlockLogged.remove(contextKey);
        // A missing file gives an empty, writable list, so the first save creates the file.
        if (!Files.isRegularFile(path)) return result;
        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            if (json.isBlank()) {
                readOnlyContexts.add(contextKey);
                Waydot.LOGGER.error("Waypoint file for {} is empty; it was left unchanged", contextKey);
                return result;
            }
            // A top-level value that is not an object throws here, and the outer catch marks the
            // context read-only.
            JsonObject envelope = JsonParser.parseString(json).getAsJsonObject();
            int schema = readSchema(envelope);
            if (schema > CURRENT_SCHEMA_VERSION) {
                readOnlyContexts.add(contextKey);
                Waydot.LOGGER.warn("Waypoint file uses unsupported schema {}; compatible fields are read-only", schema);
            }
            boolean migrating = schema < CURRENT_SCHEMA_VERSION;
            // Short-circuits, so a backup is taken only when migrating. A file with no
            // schemaVersion reads as 1, and its backup name ends in "-waypoints-v1".
            boolean migrationBackupOk = !migrating || MigrationBackupUtil.backup(path, contextKey + "-waypoints-v" + schema);
            if (migrating && !migrationBackupOk) readOnlyContexts.add(contextKey);

            boolean hasValidList = envelope.has("waypoints") && envelope.get("waypoints").isJsonArray();
            boolean safeToWrite = hasValidList;
            JsonArray array = hasValidList ? envelope.getAsJsonArray("waypoints") : new JsonArray();
            if (!hasValidList) Waydot.LOGGER.error("Waypoint file for {} has no valid waypoint array; it will not be rewritten", contextKey);
            Set<String> loadedIds = new HashSet<>();
            int index = 0;
            for (JsonElement element : array) {
                try {
                    Waypoint waypoint = GSON.fromJson(element, Waypoint.class);
                    // An entry that is null, fails repair or repeats an earlier id is skipped, and
                    // the remaining entries still load.
                    if (waypoint != null && waypoint.repairAndValidate() && loadedIds.add(waypoint.id)) result.add(waypoint);
                    else {
                        safeToWrite = false;
                        Waydot.LOGGER.warn("Skipped invalid waypoint entry {}", index);
                    }
                } catch (RuntimeException exception) {
                    safeToWrite = false;
                    Waydot.LOGGER.warn("Skipped unreadable waypoint entry {}: {}", index, exception.getMessage());
                }
                index++;
            }
            // The migration rewrite happens only when the backup succeeded and every entry loaded.
            // A newer schema is never rewritten because migrating is false for it.
            if (migrating && migrationBackupOk && safeToWrite) {
                if (save(contextKey, result)) Waydot.LOGGER.info("Migrated waypoint schema {} to {} for {}", schema, CURRENT_SCHEMA_VERSION, contextKey);
            } else if (!safeToWrite) {
                readOnlyContexts.add(contextKey);
                Waydot.LOGGER.error("Waypoint data for {} will not be rewritten because one or more source entries were invalid", contextKey);
            }
        } catch (Exception exception) {
            readOnlyContexts.add(contextKey);
            Waydot.LOGGER.error("Could not read the active Waydot waypoint file; it was left unchanged: {}", exception.getMessage());
        }
        return result;
    }

    public boolean save(String contextKey, List<Waypoint> waypoints) {
        // Refuses while the context is read-only, including after a failed read, so data that
        // could not be loaded stays on disk.
        if (readOnlyContexts.contains(contextKey)) {
            if (writeBlockLogged.add(contextKey)) {
                Waydot.LOGGER.error("Waypoints for {} were not written because overwriting the source file would be unsafe", contextKey);
            }
            return false;
        }
        JsonObject root = new JsonObject();
        // Always writes CURRENT_SCHEMA_VERSION, so a file saved here is not migrated again on the
        // next load.
        root.addProperty("schemaVersion", CURRENT_SCHEMA_VERSION);
        root.add("waypoints", GSON.toJsonTree(waypoints));
        try {
            JsonUtil.writeAtomic(path(contextKey), GSON.toJson(root));
            return true;
        } catch (Exception exception) {
            Waydot.LOGGER.error("Could not save the active Waydot waypoint file: {}", exception.getMessage());
            return false;
        }
    }

    /**
     * The context key "abc" maps to abc.json inside the directory.
     */
    public Path path(String contextKey) { return directory.resolve(contextKey + ".json"); }
    public Path directory() { return directory; }

    public boolean isWritable(String contextKey) { return contextKey != null && !readOnlyContexts.contains(contextKey); }

    private int readSchema(JsonObject root) {
        if (!root.has("schemaVersion")) return 1;
        // Values below 1 are raised to 1, so 0 or -3 are treated as schema 1 and migrated. A
        // non-numeric value throws, and load's outer catch then marks the context read-only.
        try { return Math.max(1, root.get("schemaVersion").getAsInt()); }
        catch (RuntimeException exception) { throw new IllegalArgumentException("Invalid waypoint schemaVersion", exception); }
    }
}
