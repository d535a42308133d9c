package online.valdaro.waydot.transfer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.config.WaydotConfig;
import online.valdaro.waydot.tag.TagManager;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.util.JsonUtil;
import online.valdaro.waydot.waypoint.Waypoint;
import online.valdaro.waydot.waypoint.WaypointManager;

/**
 * Writes and reads waypoint transfer files (exports and backups share one layout) and imports
 * them into the current world.
 */
@Environment(EnvType.CLIENT)
public final class WaypointTransferService {
    private static final int SCHEMA_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);

    private final Path directory = FabricLoader.getInstance().getConfigDir().resolve("waydot");

    public Path importsDirectory() {
        return folder("imports");
    }

    public Path exportsDirectory() {
        return folder("exports");
    }

    /** A folder beside the waypoint files, made when missing since its path is handed to the player. */
    private Path folder(String name) {
        Path folder = directory.resolve(name);
        try {
            Files.createDirectories(folder);
        } catch (IOException exception) {
            Waydot.LOGGER.warn("Could not create Waydot folder {}: {}", folder, exception.getMessage());
        }
        return folder;
    }

    /** Writes a new file in the exports folder, named from the label and the time. */
    public Path exportWaypoints(Format format, List<Waypoint> waypoints, List<WaypointTag> tags,
                                String contextKey, String exportLabel) throws IOException {
        String base = exportLabel.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + TIMESTAMP.format(LocalDateTime.now());
        Path folder = exportsDirectory();
        Path target = folder.resolve(base + "." + format.id());
        for (int index = 2; Files.exists(target); index++) {
            target = folder.resolve(base + "-" + index + "." + format.id());
        }
        write(target, contextKey, exportLabel, null, waypoints, tags);
        return target;
    }

    public void writeBackup(Path target, String contextKey, List<Waypoint> waypoints, List<WaypointTag> tags,
                            String reason) throws IOException {
        write(target, contextKey, null, reason, waypoints, tags);
    }

    private void write(Path target, String contextKey, String label, String reason, List<Waypoint> waypoints,
                       List<WaypointTag> tags) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        root.addProperty("contextKey", contextKey);
        root.addProperty("label", label);
        root.addProperty("reason", reason);
        root.addProperty("createdAt", Instant.now().toString());
        root.add("waypoints", GSON.toJsonTree(waypoints));
        // Only the tags that the written waypoints carry go with them.
        root.add("tags", GSON.toJsonTree(tags.stream()
                .filter(tag -> waypoints.stream().anyMatch(waypoint -> tag.id.equals(waypoint.tagId))).toList()));
        JsonUtil.writeAtomic(target, GSON.toJson(root));
    }

    /**
     * Every entry that fails validation, or repeats an id, is counted as invalid and left out. A
     * file that is not a transfer file throws.
     */
    public ParsedData read(Path path) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!root.has("waypoints") || !root.get("waypoints").isJsonArray()) {
            throw new IOException("No waypoint array");
        }
        List<Waypoint> waypoints = new ArrayList<>();
        List<WaypointTag> tags = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        int invalid = 0;
        for (JsonElement element : root.getAsJsonArray("waypoints")) {
            Waypoint waypoint = parse(element, Waypoint.class);
            if (waypoint != null && waypoint.repairAndValidate() && ids.add(waypoint.id)) {
                waypoints.add(waypoint);
            } else {
                invalid++;
            }
        }
        JsonArray tagArray = root.has("tags") && root.get("tags").isJsonArray() ? root.getAsJsonArray("tags") : new JsonArray();
        Set<String> tagIds = new HashSet<>();
        for (JsonElement element : tagArray) {
            WaypointTag tag = parse(element, WaypointTag.class);
            if (tag != null && tag.repairAndValidate() && tagIds.add(tag.id)) {
                tags.add(tag);
            } else {
                invalid++;
            }
        }
        return new ParsedData(waypoints, tags, invalid);
    }

    private <T> T parse(JsonElement element, Class<T> type) {
        try {
            return GSON.fromJson(element, type);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** The .json files in the imports folder, then in the exports folder. */
    public List<Path> importFiles() {
        List<Path> files = new ArrayList<>();
        for (Path folder : List.of(importsDirectory(), exportsDirectory())) {
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(folder)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                        .sorted().forEach(files::add);
            } catch (IOException exception) {
                Waydot.LOGGER.warn("Could not list Waydot import files in {}: {}", folder, exception.getMessage());
            }
        }
        return files;
    }

    /**
     * An exact duplicate has the name (ignoring case), dimension and coordinates of a current
     * waypoint; a matching entry has only its name and dimension.
     */
    public ImportPreview preview(Path path, List<Waypoint> currentWaypoints) {
        ParsedData parsed;
        try {
            parsed = read(path);
        } catch (Exception exception) {
            Waydot.LOGGER.warn("Could not read import file {}: {}", path.getFileName(), exception.getMessage());
            return new ImportPreview(false, "error.waydot.import_unreadable", List.of(), List.of(), 0, 0, 0);
        }
        if (parsed.waypoints().isEmpty()) {
            return new ImportPreview(false, "error.waydot.import_empty", List.of(), parsed.tags(), parsed.invalidEntries(), 0, 0);
        }
        int exact = 0;
        int matching = 0;
        for (Waypoint waypoint : parsed.waypoints()) {
            if (find(currentWaypoints, waypoint, true) != null) {
                exact++;
            } else if (find(currentWaypoints, waypoint, false) != null) {
                matching++;
            }
        }
        return new ImportPreview(true, null, parsed.waypoints(), parsed.tags(), parsed.invalidEntries(), exact, matching);
    }

    /**
     * Imports after a safety backup and commits the whole set at once. Exact duplicates are
     * skipped; under REPLACE_MATCHING a matching waypoint is updated in place and keeps its id,
     * otherwise every other entry comes in as a new waypoint.
     */
    public ImportResult apply(ImportPreview preview, DuplicateMode mode, WaypointManager manager, TagManager tags,
                              WaypointBackupService backups, WaydotConfig config) {
        if (preview == null || !preview.usable() || !manager.isLoaded() || !manager.isWritable()) {
            return ImportResult.failed("error.waydot.import_unavailable");
        }
        if (!backups.createSafetyBackup(manager, "before-import", config)) {
            return ImportResult.failed("error.waydot.backup_safety_failed");
        }
        // As in a restore, a tag that was neither imported nor already known is dropped.
        Map<String, String> mappings = tags.importMissing(preview.tags());
        List<Waypoint> result = new ArrayList<>(manager.all().stream().map(Waypoint::copy).toList());
        int imported = 0;
        int replaced = 0;
        int skipped = 0;
        for (Waypoint source : preview.waypoints()) {
            Waypoint incoming = source.copy();
            if (incoming.tagId != null) {
                incoming.tagId = mappings.getOrDefault(incoming.tagId, tags.contains(incoming.tagId) ? incoming.tagId : null);
            }
            Waypoint match = find(result, incoming, false);
            if (find(result, incoming, true) != null) {
                skipped++;
            } else if (mode == DuplicateMode.REPLACE_MATCHING && match != null) {
                match.applyEditable(incoming);
                replaced++;
            } else {
                result.add(incoming.copyAsImported());
                imported++;
            }
        }
        if (!manager.replaceAllSafely(result)) {
            return ImportResult.failed("error.waydot.import_failed");
        }
        return new ImportResult(true, imported, replaced, skipped, null);
    }

    private Waypoint find(List<Waypoint> waypoints, Waypoint wanted, boolean samePosition) {
        return waypoints.stream()
                .filter(waypoint -> waypoint.name.equalsIgnoreCase(wanted.name) && Objects.equals(waypoint.dimension, wanted.dimension))
                .filter(waypoint -> !samePosition || (waypoint.x == wanted.x && waypoint.y == wanted.y && waypoint.z == wanted.z))
                .findFirst().orElse(null);
    }

    @Environment(EnvType.CLIENT)
    public enum Format {
        JSON("json");

        private final String id;

        Format(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    @Environment(EnvType.CLIENT)
    public enum DuplicateMode {
        SKIP_EXACT("skip_exact"), REPLACE_MATCHING("replace_matching");

        private final String id;

        DuplicateMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    @Environment(EnvType.CLIENT)
    public record ParsedData(List<Waypoint> waypoints, List<WaypointTag> tags, int invalidEntries) {
    }

    @Environment(EnvType.CLIENT)
    public record ImportPreview(
            boolean usable,
            String errorKey,
            List<Waypoint> waypoints,
            List<WaypointTag> tags,
            int invalidEntries,
            int exactDuplicates,
            int matchingEntries) {
    }

    @Environment(EnvType.CLIENT)
    public record ImportResult(boolean success, int imported, int replaced, int skipped, String errorKey) {
        public static ImportResult failed(String errorKey) {
            return new ImportResult(false, 0, 0, 0, errorKey);
        }
    }
}
