/*
 * Keeps the ordered list of waypoint tags stored in waydot/tags.json under the config directory.
 * load either seeds the preset tags into a new file or parses the existing file, and it blocks all
 * later writes when the file is unreadable, partly invalid, or uses a newer schema. Each mutator
 * edits the working list and then calls changed(), which renumbers sortOrder, refreshes the
 * snapshot and saves. If the save fails, the mutator puts the previous state back. Readers only
 * ever see the immutable snapshot, which is empty until load runs.
 */
package online.valdaro.waydot.tag;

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
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.util.JsonUtil;

@Environment(EnvType.CLIENT)
public final class TagManager {
    /**
     * Files with a higher schemaVersion are still read, but writes are blocked so the unknown
     * fields are not lost.
     */
    private static final int CURRENT_SCHEMA_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The last component of each preset is its key. displayName uses that key to show the
     * translated name while the tag still carries its translation key as its name.
     */
    private static final List<Preset> PRESETS = List.of(
            new Preset("waydot:base", "tag.waydot.preset.base", -6591233, "base"),
            new Preset("waydot:mining", "tag.waydot.preset.mining", -6645094, "mining"),
            new Preset("waydot:farm", "tag.waydot.preset.farm", -12397678, "farm"),
            new Preset("waydot:portal", "tag.waydot.preset.portal", -1610765, "portal"),
            new Preset("waydot:village", "tag.waydot.preset.village", -865972, "village"),
            new Preset("waydot:exploration", "tag.waydot.preset.exploration", -11623425, "exploration"),
            new Preset("waydot:danger", "tag.waydot.preset.danger", -1353897, "danger"),
            new Preset("waydot:project", "tag.waydot.preset.project", -878262, "project")
    );

    private final Path path = FabricLoader.getInstance().getConfigDir().resolve("waydot/tags.json");
    /**
     * This is the working list, and its order is the display order. After every change, each tag's
     * sortOrder equals its index.
     */
    private final List<WaypointTag> tags = new ArrayList<>();
    /**
     * This is an immutable copy handed out by all, find and nameExists. It is replaced after each
     * mutation or rollback, so callers never see a half-applied change.
     */
    private List<WaypointTag> snapshot = List.of();
    /**
     * Once set, every mutator refuses to act and save returns false until the next load.
     */
    private boolean writesBlocked;
    /**
     * This is true only when the file was absent and the presets were freshly seeded, or when
     * every entry was read under a supported schema.
     */
    private boolean authoritative;
    /**
     * This makes the blocked-write error log once per load rather than on every attempted save.
     */
    private boolean writeBlockLogged;

    public void load() {
        // All state is reset so that a reload starts clean, including clearing an earlier write
        // block.
        this.tags.clear();
        this.writesBlocked = false;
        this.authoritative = false;
        this.writeBlockLogged = false;
        // With no file present, the presets become the whole list and are written out at once.
        // authoritative stays true even if that first save fails.
        if (!Files.isRegularFile(this.path)) {
            this.addMissingPresets();
            this.authoritative = true;
            this.refreshSnapshot();
            this.save();
            return;
        }
        try {
            final String json = Files.readString(this.path, StandardCharsets.UTF_8);
            // A blank file is treated as unreadable. The catch below then blocks writes instead of
            // replacing the file with presets.
            if (json.isBlank()) {
                throw new IllegalArgumentException("Tag file is empty");
            }
            final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            final int schema = this.readSchema(root);
            if (schema > CURRENT_SCHEMA_VERSION) {
                this.writesBlocked = true;
                Waydot.LOGGER.warn("Waydot tags use unsupported schema {}; compatible fields are read-only", schema);
            }
            if (!root.has("tags") || !root.get("tags").isJsonArray()) {
                throw new IllegalArgumentException("Missing tag array");
            }
            final JsonArray entries = root.getAsJsonArray("tags");
            final Set<String> ids = new HashSet<>();
            boolean valid = true;
            int index = 0;
            for (final JsonElement entry : entries) {
                try {
                    final WaypointTag tag = GSON.fromJson(entry, WaypointTag.class);
                    // A later entry that repeats an id is skipped, and the first one wins. Any
                    // skipped entry marks the file as only partly readable.
                    if (tag == null || !tag.repairAndValidate() || !ids.add(tag.id)) {
                        valid = false;
                        Waydot.LOGGER.warn("Skipped invalid tag entry {}", index);
                    } else {
                        this.tags.add(tag);
                    }
                } catch (final RuntimeException exception) {
                    valid = false;
                    Waydot.LOGGER.warn("Skipped unreadable tag entry {}: {}", index, exception.getMessage());
                }
                index++;
            }
            // A partially readable file must not be overwritten with the reduced list
            if (!valid) this.writesBlocked = true;
            this.authoritative = valid && schema <= CURRENT_SCHEMA_VERSION;
            // The list is sorted by the stored sortOrder and then renumbered. For example, stored
            // orders 5, 2, 9 become the sequence 2, 5, 9 and are renumbered 0, 1, 2. Ties keep
            // their file order.
            this.sortAndNormalizeOrder();
        } catch (final Exception exception) {
            this.writesBlocked = true;
            Waydot.LOGGER.error("Could not read Waydot tags; the source file was left unchanged: {}", exception.getMessage());
        }
        // This runs on both the success path and the failure path, so readers never keep the list
        // from the previous load.
        this.refreshSnapshot();
    }

    public List<WaypointTag> all() {
        return this.snapshot;
    }

    public Optional<WaypointTag> find(final String id) {
        if (id == null) return Optional.empty();
        return this.snapshot.stream().filter(tag -> tag.id.equals(id)).findFirst();
    }

    public boolean contains(final String id) {
        return this.find(id).isPresent();
    }

    public boolean isAuthoritative() {
        return this.authoritative;
    }

    public boolean isWritable() {
        return !this.writesBlocked;
    }

    /**
     * Names are compared by their displayed text, ignoring case and surrounding spaces, so preset
     * tags match on their translated name. Passing exceptId lets a tag being renamed skip
     * comparing against itself.
     */
    public boolean nameExists(final String name, final String exceptId) {
        final String clean = name == null ? "" : name.trim();
        return this.snapshot.stream()
                .anyMatch(tag -> !tag.id.equals(exceptId) && tag.displayNameString().equalsIgnoreCase(clean));
    }

    public WaypointTag create(final String name, final Integer color) {
        // Using the current size as sortOrder places the new tag last. It is checked before the
        // write block, so an invalid name returns null in either case.
        WaypointTag tag = WaypointTag.custom(name, color, this.tags.size());
        if (!tag.repairAndValidate() || this.writesBlocked) return null;
        this.tags.add(tag);
        // If the save fails, the tag is removed again and the order and snapshot are rebuilt to
        // match the file.
        if (!this.changed()) {
            this.tags.remove(tag);
            this.reindexOrder();
            this.refreshSnapshot();
            return null;
        }
        return tag;
    }

    public boolean update(final WaypointTag tag, final String name, final Integer color) {
        // Membership uses reference identity, because WaypointTag does not override equals. Only
        // instances held by this manager can be updated.
        if (!this.tags.contains(tag) || this.writesBlocked) return false;
        final String oldName = tag.name;
        final Integer oldColor = tag.color;
        tag.name = name;
        tag.color = color;
        // repairAndValidate may have trimmed the name or forced the colour opaque before failing,
        // so both fields are restored explicitly.
        if (!tag.repairAndValidate()) {
            tag.name = oldName;
            tag.color = oldColor;
            return false;
        }
        if (!this.changed()) {
            tag.name = oldName;
            tag.color = oldColor;
            this.refreshSnapshot();
            return false;
        }
        return true;
    }

    public boolean remove(final WaypointTag tag) {
        if (this.writesBlocked) return false;
        // The index is remembered so that a failed save can reinsert the tag exactly where it was.
        final int index = this.tags.indexOf(tag);
        if (index < 0) return false;
        this.tags.remove(index);
        if (!this.changed()) {
            this.tags.add(index, tag);
            this.reindexOrder();
            this.refreshSnapshot();
            return false;
        }
        return true;
    }

    public void move(final WaypointTag tag, final int direction) {
        if (this.writesBlocked) return;
        final int index = this.tags.indexOf(tag);
        // The target is clamped to the list bounds. For example, index 0 with direction -1 gives
        // target 0, and the move becomes a no-op.
        final int target = Math.max(0, Math.min(this.tags.size() - 1, index + direction));
        if (index < 0 || index == target) return;
        this.tags.remove(index);
        this.tags.add(target, tag);
        if (!this.changed()) {
            this.tags.remove(tag);
            this.tags.add(index, tag);
            this.reindexOrder();
            this.refreshSnapshot();
        }
    }

    /**
     * Only presets whose ids are missing are appended, at the end. It returns how many were added.
     * When none are added, nothing is saved and 0 is returned.
     */
    public int restoreDefaults() {
        if (this.writesBlocked) return 0;
        final List<WaypointTag> original = new ArrayList<>(this.tags);
        final int before = this.tags.size();
        this.addMissingPresets();
        this.reindexOrder();
        final int added = this.tags.size() - before;
        if (added > 0 && !this.changed()) {
            this.tags.clear();
            this.tags.addAll(original);
            this.reindexOrder();
            this.refreshSnapshot();
            return 0;
        }
        return added;
    }

    /**
     * Returns a map from each imported id to the local tag id it now refers to. Imported tags are
     * matched by id first, then by displayed name ignoring case, and appended only when neither
     * matches. Matches are still reported while writes are blocked, but new tags are not added.
     */
    public Map<String, String> importMissing(final List<WaypointTag> imported) {
        final Map<String, String> mappings = new LinkedHashMap<>();
        if (imported == null || imported.isEmpty()) return mappings;
        // Deep copies are needed because reindexOrder changes sortOrder on the shared tag objects.
        // A shallow copy would not restore the old orders.
        final List<WaypointTag> original = this.tags.stream().map(WaypointTag::copy).toList();
        boolean added = false;
        for (final WaypointTag source : imported) {
            if (source == null) continue;
            // The caller's tag is copied before validation, so repairing it never changes the
            // caller's objects. An import that repeats an id maps onto the copy already added from
            // the same batch.
            final WaypointTag clean = source.copy();
            if (!clean.repairAndValidate()) continue;
            final WaypointTag byId = this.tags.stream().filter(tag -> tag.id.equals(clean.id)).findFirst().orElse(null);
            if (byId != null) {
                mappings.put(clean.id, byId.id);
                continue;
            }
            final WaypointTag byName = this.tags.stream()
                    .filter(tag -> tag.displayNameString().equalsIgnoreCase(clean.displayNameString()))
                    .findFirst().orElse(null);
            if (byName != null) {
                mappings.put(clean.id, byName.id);
                continue;
            }
            if (this.writesBlocked) continue;
            clean.sortOrder = this.tags.size();
            this.tags.add(clean);
            mappings.put(clean.id, clean.id);
            added = true;
        }
        if (added) {
            this.reindexOrder();
            this.refreshSnapshot();
            if (!this.save()) {
                this.tags.clear();
                this.tags.addAll(original);
                this.reindexOrder();
                this.refreshSnapshot();
                // After a rollback, only mappings that point at tags which existed before the
                // import remain valid, so mappings to newly added tags are dropped.
                mappings.entrySet().removeIf(entry -> original.stream().noneMatch(tag -> tag.id.equals(entry.getValue())));
            }
        }
        return mappings;
    }

    public boolean save() {
        if (this.writesBlocked) {
            if (!this.writeBlockLogged) {
                Waydot.LOGGER.error("Waydot tags were not written because overwriting the source file would be unsafe");
                this.writeBlockLogged = true;
            }
            return false;
        }
        // Gson writes every public field of each tag. Null colour or preset values are left out,
        // because null serialization is not enabled.
        final JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", CURRENT_SCHEMA_VERSION);
        root.add("tags", GSON.toJsonTree(this.tags));
        try {
            JsonUtil.writeAtomic(this.path, GSON.toJson(root));
            return true;
        } catch (final Exception exception) {
            Waydot.LOGGER.error("Could not save Waydot tags: {}", exception.getMessage());
            return false;
        }
    }

    public Path path() {
        return this.path;
    }

    private boolean changed() {
        // sortOrder must be renumbered before the snapshot is copied and saved, so that memory and
        // file agree. The save result tells callers whether to roll back.
        this.reindexOrder();
        this.refreshSnapshot();
        return this.save();
    }

    private void sortAndNormalizeOrder() {
        this.tags.sort(Comparator.comparingInt(tag -> tag.sortOrder));
        this.reindexOrder();
    }

    private void reindexOrder() {
        for (int index = 0; index < this.tags.size(); index++) this.tags.get(index).sortOrder = index;
    }

    private int addMissingPresets() {
        int added = 0;
        for (final Preset preset : PRESETS) {
            if (this.tags.stream().noneMatch(tag -> tag.id.equals(preset.id()))) {
                // The preset's translation key is stored as the name. Together with the preset
                // key, this lets displayName show translated text until the user renames the tag.
                this.tags.add(new WaypointTag(preset.id(), preset.translationKey(), preset.color(), this.tags.size(), preset.key()));
                added++;
            }
        }
        return added;
    }

    private void refreshSnapshot() {
        this.snapshot = List.copyOf(this.tags);
    }

    private int readSchema(final JsonObject root) {
        // A missing version counts as 1 and values below 1 are raised to 1. A non-numeric value
        // throws, which load turns into blocked writes.
        if (!root.has("schemaVersion")) return 1;
        try {
            return Math.max(1, root.get("schemaVersion").getAsInt());
        } catch (final RuntimeException exception) {
            throw new IllegalArgumentException("Invalid tag schemaVersion", exception);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Preset(String id, String translationKey, int color, String key) {
    }
}
