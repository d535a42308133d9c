/*
 * Lists the marker styles a waypoint can use, each with a string id that is stored in the
 * waypoint's markerStyle. byId maps a null or unknown id to NONE.
 */
package online.valdaro.waydot.waypoint;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum WaypointMarkerStyle {
    NONE("none"), DIAMOND("diamond"), RING("ring"), CROSS("cross"), SMALL_PILLAR("small_pillar"), BEACON_BEAM("beacon_beam");
    private final String id;
    WaypointMarkerStyle(String id) { this.id = id; }
    public String id() { return id; }
    public static WaypointMarkerStyle byId(String id) { return Arrays.stream(values()).filter(style -> style.id.equals(id)).findFirst().orElse(NONE); }
}
