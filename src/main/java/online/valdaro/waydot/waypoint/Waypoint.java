/*
 * Holds one waypoint's data as public fields, which Gson fills through the no-argument
 * constructor, along with copy helpers and a repair pass run on loaded and added entries. Identity
 * is the id string alone, so equals and hash-based collections treat two instances with the same
 * id as one waypoint, whatever their other fields. The full constructor stamps a fresh UUID, equal
 * creation and update times and an opaque color. copy keeps the id, while copyAsNew and
 * copyAsImported issue new ones.
 */
package online.valdaro.waydot.waypoint;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import online.valdaro.waydot.util.CoordinateUtil;

/** Persistent waypoint, serialized field by field with Gson. */
@Environment(EnvType.CLIENT)
public final class Waypoint {
    public static final String DEFAULT_ICON = "waydot:home";

    public String id;
    public String name;
    public String icon;
    public String tagId;
    public String markerStyle;
    public int color;
    public int x;
    public int y;
    public int z;
    public String dimension;
    /**
     * Defaults to true, so a JSON entry with no visible field loads as visible.
     */
    public boolean visible = true;
    public long createdAt;
    public long updatedAt;
    public boolean automatic;
    public String type;

    public Waypoint() {}

    public Waypoint(String name, String icon, int color, int x, int y, int z, String dimension, boolean visible, boolean automatic, String type) {
        long now = System.currentTimeMillis();
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.icon = icon;
        this.tagId = null;
        this.markerStyle = WaypointMarkerStyle.NONE.id();
        // Forces the alpha byte to 0xFF and keeps the low 24 RGB bits: 0x12345678 becomes
        // 0xFF345678.
        this.color = 0xFF000000 | (color & 0x00FFFFFF);
        this.x = x;
        this.y = y;
        this.z = z;
        this.dimension = dimension;
        this.visible = visible;
        this.createdAt = now;
        this.updatedAt = now;
        this.automatic = automatic;
        this.type = type;
    }

    public Waypoint copyAsNew() {
        // Produces a manual, non-automatic waypoint with a new id and new timestamps. The tag and
        // marker style are copied afterwards because the constructor resets them to null and NONE.
        Waypoint copy = new Waypoint(name, icon, color, x, y, z, dimension, visible, false, "manual");
        copy.tagId = tagId;
        copy.markerStyle = markerStyle;
        return copy;
    }

    /** Creates a value copy of every field, including the id. */
    public Waypoint copy() {
        Waypoint copy = new Waypoint();
        copy.id = id; copy.name = name; copy.icon = icon; copy.tagId = tagId; copy.markerStyle = markerStyle;
        copy.color = color; copy.x = x; copy.y = y; copy.z = z; copy.dimension = dimension; copy.visible = visible;
        copy.createdAt = createdAt; copy.updatedAt = updatedAt; copy.automatic = automatic; copy.type = type;
        return copy;
    }

    /** Returns a copy with a new id and fresh timestamps for import. */
    public Waypoint copyAsImported() {
        Waypoint copy = copy();
        long now = System.currentTimeMillis();
        copy.id = UUID.randomUUID().toString();
        copy.createdAt = now;
        copy.updatedAt = now;
        return copy;
    }

    /**
     * Copies only the user-editable fields. id, createdAt, automatic and type are kept, and
     * updatedAt becomes the current time.
     */
    public void applyEditable(Waypoint updated) {
        this.name = updated.name;
        this.icon = updated.icon;
        this.tagId = updated.tagId;
        this.markerStyle = updated.markerStyle;
        this.color = updated.color;
        this.x = updated.x;
        this.y = updated.y;
        this.z = updated.z;
        this.dimension = updated.dimension;
        this.visible = updated.visible;
        this.updatedAt = System.currentTimeMillis();
    }

    /** Repairs harmless omissions and rejects entries that cannot be used. */
    public boolean repairAndValidate() {
        // A null or malformed id makes UUID.fromString throw, which rejects the entry.
        try { UUID.fromString(id); } catch (RuntimeException ignored) { return false; }
        if (name == null || name.trim().isEmpty()) return false;
        name = name.trim();
        if (name.length() > 64) return false;
        if (dimension == null) return false;
        dimension = dimension.trim();
        // The trimmed dimension must be at most 256 characters, and the entry is rejected when
        // class_2960.method_12829 returns null for it.
        if (dimension.length() > 256 || class_2960.method_12829(dimension) == null) return false;
        icon = normalizeIconId(icon);
        if (tagId != null) {
            tagId = tagId.trim();
            // A blank or overlong tag is dropped rather than rejecting the whole waypoint.
            if (tagId.isEmpty() || tagId.length() > 128) tagId = null;
        }
        markerStyle = WaypointMarkerStyle.byId(markerStyle).id();
        color = 0xFF000000 | (color & 0x00FFFFFF);
        // These checks run in order so that afterwards 0 < createdAt <= updatedAt holds. A missing
        // createdAt becomes now, and an updatedAt that is missing or earlier is raised to
        // createdAt.
        if (createdAt <= 0) createdAt = System.currentTimeMillis();
        if (updatedAt <= 0) updatedAt = createdAt;
        if (updatedAt < createdAt) updatedAt = createdAt;
        // A null, blank or overlong type is replaced by "automatic" or "manual" according to the
        // automatic flag.
        if (type == null || type.isBlank() || type.length() > 32) type = automatic ? "automatic" : "manual";
        // Coordinates are widened to long before Math.abs, so Integer.MIN_VALUE cannot wrap to a
        // negative value and slip under the limits.
        return Math.abs((long) x) <= CoordinateUtil.HORIZONTAL_LIMIT && Math.abs((long) z) <= CoordinateUtil.HORIZONTAL_LIMIT
                && Math.abs((long) y) <= CoordinateUtil.VERTICAL_LIMIT;
    }

    /**
     * Resolves built-in and legacy names to namespaced ids, so "bed" or "skull" becomes a
     * "waydot:" id. Any other value must contain a colon and parse as an identifier, or it becomes
     * DEFAULT_ICON.
     */
    private static String normalizeIconId(String value) {
        if (value == null || value.isBlank()) return DEFAULT_ICON;
        String trimmed = value.trim();
        if (trimmed.length() > 256) return DEFAULT_ICON;
        WaypointIcon legacy = WaypointIcon.legacyById(trimmed);
        if (legacy != null) return legacy.id();
        if (!trimmed.contains(":")) return DEFAULT_ICON;
        return class_2960.method_12829(trimmed) == null ? DEFAULT_ICON : trimmed;
    }

    @Override public boolean equals(Object object) { return object instanceof Waypoint waypoint && Objects.equals(id, waypoint.id); }
    @Override public int hashCode() { return Objects.hashCode(id); }
}
