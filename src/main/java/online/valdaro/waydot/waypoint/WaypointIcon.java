/*
 * Enumerates the built-in waypoint icons. Each one maps to a "waydot:" id, a translation key, and
 * a cell in a five-column texture atlas chosen by its declaration order. Lookups accept ids with
 * or without the namespace.
 */
package online.valdaro.waydot.waypoint;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public enum WaypointIcon {
    /**
     * Declaration order fixes the atlas positions, so reordering or inserting a constant moves the
     * cell of every later icon.
     */
    HOME("home"), FOREST("forest"), VILLAGE("village"), CASTLE("castle"), MINE("mine"),
    PICKAXE("pickaxe"), CAVE("cave"), DIAMOND("diamond"), CHEST("chest"), FARM("farm"),
    PORTAL("portal"), NETHER("nether"), END("end"), STRONGHOLD("stronghold"), SWORD("sword"),
    SHIELD("shield"), SKULL("skull"), WARNING("warning"), STAR("star"), FLAG("flag");

    public static final int ATLAS_CELL_SIZE = 24;
    private final String id;
    WaypointIcon(String id) { this.id = id; }
    public String id() { return "waydot:" + id; }
    public String path() { return id; }
    /**
     * SKULL has ordinal 16, which gives column 1 and row 3, so atlasX is 24 and atlasY is 72.
     */
    public int atlasX() { return (ordinal() % 5) * ATLAS_CELL_SIZE; }
    public int atlasY() { return (ordinal() / 5) * ATLAS_CELL_SIZE; }
    public class_2561 label() { return class_2561.method_43471("waypoint.waydot.icon." + id); }

    /** Unknown identifiers fall back to the home icon. */
    public static WaypointIcon byId(String id) {
        WaypointIcon icon = legacyById(id);
        return icon == null ? HOME : icon;
    }

    /** Maps built-in ids, with or without the waydot namespace, and the legacy "bed" id; returns null otherwise. */
    public static WaypointIcon legacyById(String id) {
        if (id == null) return null;
        // Only the "waydot:" prefix is stripped. Any other namespace stays in the path, so
        // "other:home" matches no icon.
        String path = id.startsWith("waydot:") ? id.substring("waydot:".length()) : id;
        // The "bed" id resolves to HOME.
        if (path.equals("bed")) return HOME;
        return Arrays.stream(values()).filter(icon -> icon.id.equals(path)).findFirst().orElse(null);
    }
}
