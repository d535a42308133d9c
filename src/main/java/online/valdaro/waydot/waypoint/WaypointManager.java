/*
 * Keeps the waypoint list for the current world context in memory and writes it back through
 * WaypointStorage after each change. Each mutator that changes the list notifies the backup
 * service first, edits the private list, then calls changed. changed republishes an immutable
 * snapshot for all and the tag queries, marks the list dirty and saves. updateContext switches
 * worlds: it flushes the old context, loads the new one and drops tag references the tag manager
 * does not know. The focused waypoint is tracked by id and cleared when that waypoint leaves the
 * list.
 */
package online.valdaro.waydot.waypoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import online.valdaro.waydot.config.ConfigManager;
import online.valdaro.waydot.tag.TagManager;
import online.valdaro.waydot.transfer.WaypointBackupService;
import online.valdaro.waydot.util.DistanceUtil;
import online.valdaro.waydot.util.WorldKeyUtil;

@Environment(EnvType.CLIENT)
public final class WaypointManager {
    private final WaypointStorage storage = new WaypointStorage();
    private final TagManager tags; private final ConfigManager config; private final WaypointBackupService backups;
    private final List<Waypoint> waypoints = new ArrayList<>();
    /**
     * An unmodifiable copy of waypoints handed out by all, so callers cannot alter the live list.
     * It is replaced after each change, load and replacement.
     */
    private List<Waypoint> snapshot = List.of();
    private String contextKey;
    private String focusedId;
    /**
     * Set when memory differs from the saved file and cleared only by a successful save, so a
     * refused or failed write is retried on the next flush.
     */
    private boolean dirty;

    public WaypointManager(TagManager tags, ConfigManager config, WaypointBackupService backups) {
        this.tags = tags;
        this.config = config;
        this.backups = backups;
    }
    public List<Waypoint> all() { return snapshot; }
    public boolean isLoaded() { return contextKey != null; }
    public void updateContext(class_310 client) {
        String next = WorldKeyUtil.current(client).orElse(null);
        if (Objects.equals(contextKey, next)) return;
        // The old context is saved before the list is cleared, so pending edits go to the old file
        // and not the new one.
        flush(); waypoints.clear(); focusedId = null; contextKey = next; dirty = false;
        if (contextKey != null) {
            waypoints.addAll(storage.load(contextKey));
            repairTagReferences();
        }
        refreshSnapshot();
        // Saves right away if repairTagReferences cleared any tag.
        if (dirty) flush();
    }
    public void reload() {
        if (contextKey == null) return;
        flush(); waypoints.clear(); waypoints.addAll(storage.load(contextKey)); dirty = false;
        repairTagReferences(); refreshSnapshot();
        if (dirty) flush();
    }
    public void add(Waypoint waypoint) {
        // Nothing is added when no context is loaded or the entry fails repair, and the caller
        // gets no indication of either case.
        if (contextKey == null || !waypoint.repairAndValidate()) return;
        // Drop a reference to an unknown tag.
        if (waypoint.tagId != null && !tags.contains(waypoint.tagId)) waypoint.tagId = null;
        backupBeforeChange();
        waypoints.add(waypoint); changed();
    }
    public void update(Waypoint existing, Waypoint edited) {
        // Drop a reference to an unknown tag.
        if (edited.tagId != null && !tags.contains(edited.tagId)) edited.tagId = null;
        backupBeforeChange();
        // existing keeps its id, createdAt, automatic flag and type; edited only supplies the new
        // values.
        existing.applyEditable(edited); changed();
    }
    public void remove(Waypoint waypoint) {
        // Matching uses id equality, so a different instance with the same id is also found and
        // removed.
        if (waypoints.contains(waypoint)) {
            backupBeforeChange();
            waypoints.remove(waypoint);
            if (waypoint.id.equals(focusedId)) focusedId = null;
            changed();
        }
    }
    public void setVisible(Waypoint waypoint, boolean visible) {
        // Returning early here skips both the backup and the save when nothing would change.
        if (waypoint.visible == visible) return;
        backupBeforeChange();
        waypoint.visible = visible; waypoint.updatedAt = System.currentTimeMillis(); changed();
    }
    public void setTag(Waypoint waypoint, String tagId) {
        // An unknown tag id is treated the same as null and clears the tag.
        String next = tagId == null || tags.contains(tagId) ? tagId : null;
        if (Objects.equals(waypoint.tagId, next)) return;
        backupBeforeChange();
        waypoint.tagId = next; waypoint.updatedAt = System.currentTimeMillis(); changed();
    }
    public int clearTag(String tagId) {
        int changed = 0;
        // The backup runs once, before the loop, and only if some waypoint carries the tag. Every
        // cleared waypoint gets the same timestamp.
        if (waypoints.stream().anyMatch(waypoint -> Objects.equals(waypoint.tagId, tagId))) backupBeforeChange();
        long now = System.currentTimeMillis();
        for (Waypoint waypoint : waypoints) if (Objects.equals(waypoint.tagId, tagId)) { waypoint.tagId = null; waypoint.updatedAt = now; changed++; }
        if (changed > 0) this.changed();
        return changed;
    }

    /** Deletes only waypoints explicitly assigned to a tag in the active save. Untagged waypoints and other tags remain. */
    public int removeByTag(String tagId) {
        int before = waypoints.size();
        if (waypoints.stream().anyMatch(waypoint -> Objects.equals(waypoint.tagId, tagId))) backupBeforeChange();
        waypoints.removeIf(waypoint -> Objects.equals(waypoint.tagId, tagId));
        int removed = before - waypoints.size();
        if (removed > 0) {
            // Focus is cleared only when the focused waypoint was among those removed.
            if (focusedId != null && waypoints.stream().noneMatch(waypoint -> waypoint.id.equals(focusedId))) focusedId = null;
            changed();
        }
        return removed;
    }

    public int setTagVisible(String tagId, boolean visible) {
        int changed = 0;
        if (waypoints.stream().anyMatch(waypoint -> Objects.equals(waypoint.tagId, tagId) && waypoint.visible != visible)) backupBeforeChange();
        long now = System.currentTimeMillis();
        for (Waypoint waypoint : waypoints) if (Objects.equals(waypoint.tagId, tagId) && waypoint.visible != visible) {
            waypoint.visible = visible; waypoint.updatedAt = now; changed++;
        }
        if (changed > 0) this.changed();
        return changed;
    }

    /**
     * Reads the snapshot, so it reflects the last published state. A tag with no waypoints reports
     * ALL_HIDDEN.
     */
    public TagVisibility tagVisibility(String tagId) {
        int visible = 0; int hidden = 0;
        for (Waypoint waypoint : snapshot) if (Objects.equals(waypoint.tagId, tagId)) { if (waypoint.visible) visible++; else hidden++; }
        if (visible > 0 && hidden > 0) return TagVisibility.MIXED;
        return visible > 0 ? TagVisibility.ALL_VISIBLE : TagVisibility.ALL_HIDDEN;
    }

    public long countByTag(String tagId) {
        return snapshot.stream().filter(waypoint -> Objects.equals(waypoint.tagId, tagId)).count();
    }
    /**
     * Every mutation ends here and saves immediately, so flush only has work to do after a save
     * that did not succeed.
     */
    public void changed() { refreshSnapshot(); dirty = true; flush(); }

    /** Notifies the backup service before a meaningful change is applied. */
    private void backupBeforeChange() {
        backups.onMeaningfulChange(this, config.get());
    }

    /** Persists a replacement world set before changing memory, so write or validation failure preserves the current set. */
    public boolean replaceAllSafely(List<Waypoint> replacement) {
        // Returns false before changing anything when no context is loaded, the storage has marked
        // the context read-only, or the replacement is null.
        if (contextKey == null || !storage.isWritable(contextKey) || replacement == null) return false;
        List<Waypoint> validated = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Waypoint entry : replacement) {
            if (entry == null) return false;
            Waypoint copy = entry.copy();
            // Copies are validated, so the caller's objects are not repaired in place. A single
            // invalid entry or repeated id rejects the whole replacement.
            if (!copy.repairAndValidate() || !ids.add(copy.id)) return false;
            if (copy.tagId != null && !tags.contains(copy.tagId)) copy.tagId = null;
            validated.add(copy);
        }
        // Memory is replaced only after the file write succeeds, and dirty is cleared because the
        // file now matches.
        if (!storage.save(contextKey, validated)) return false;
        waypoints.clear(); waypoints.addAll(validated);
        if (focusedId != null && waypoints.stream().noneMatch(waypoint -> waypoint.id.equals(focusedId))) focusedId = null;
        dirty = false; refreshSnapshot(); return true;
    }

    @Environment(EnvType.CLIENT)
    public enum TagVisibility { ALL_VISIBLE, ALL_HIDDEN, MIXED }
    /**
     * Does nothing when there are no pending changes or no context. A refused or failed save
     * leaves dirty set.
     */
    public void flush() { if (dirty && contextKey != null && storage.save(contextKey, waypoints)) dirty = false; }
    /**
     * Counts up from 1 until the translated default name matches no existing name, ignoring case.
     * With the names for 1 and 2 taken, it returns the one for 3. It checks the live list, not the
     * snapshot.
     */
    public String nextDefaultName() {
        int number = 1;
        while (true) {
            String candidate = class_2561.method_43469("waypoint.waydot.default_name", number).getString();
            if (waypoints.stream().noneMatch(waypoint -> waypoint.name.equalsIgnoreCase(candidate))) return candidate;
            number++;
        }
    }
    public Optional<Waypoint> nearest(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return Optional.empty();
        String dimension = client.field_1687.method_27983().method_29177().toString();
        // Considers only waypoints whose dimension string equals the current one, including hidden
        // ones, and picks the smallest squared distance, which gives the same order as true
        // distance.
        return waypoints.stream().filter(waypoint -> waypoint.dimension.equals(dimension)).min(Comparator.comparingDouble(waypoint ->
                DistanceUtil.squared(waypoint.x, waypoint.y, waypoint.z, client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321())));
    }
    public String contextKey() { return contextKey; }
    /** Exposes the underlying storage. */
    public WaypointStorage storage() { return storage; }

    public boolean isWritable() { return contextKey != null && storage.isWritable(contextKey); }
    public void focus(Waypoint waypoint) { focusedId = waypoint.id; }
    public boolean isFocused(Waypoint waypoint) { return waypoint.id.equals(focusedId); }
    /**
     * List.copyOf throws on a null element, so the list must never hold null.
     */
    private void refreshSnapshot() { snapshot = List.copyOf(waypoints); }
    private void repairTagReferences() {
        // Unknown tag references are stripped only when isAuthoritative reports true; otherwise
        // they are kept.
        if (!tags.isAuthoritative()) return;
        for (Waypoint waypoint : waypoints) if (waypoint.tagId != null && !tags.contains(waypoint.tagId)) { waypoint.tagId = null; dirty = true; }
    }
}
