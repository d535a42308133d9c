/*
 * Tests Waypoint.repairAndValidate, which returns whether an entry is usable and repairs the
 * fields it can. Each rejection case starts from the same valid waypoint and changes one field.
 */
package online.valdaro.waydot.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class WaypointTest {
    static Waypoint valid() {
        return new Waypoint("Home", "waydot:home", 0x112233, 1, 2, 3, "minecraft:overworld", true, false, "manual");
    }

    /**
     * Applies one change to a fresh valid waypoint and returns the validation result.
     */
    static boolean validAfter(Consumer<Waypoint> change) {
        Waypoint waypoint = valid();
        change.accept(waypoint);
        return waypoint.repairAndValidate();
    }

    @Test
    void unusableEntriesAreRejected() {
        assertTrue(validAfter(waypoint -> {}));
        assertFalse(validAfter(waypoint -> waypoint.id = "not-a-uuid"));
        assertFalse(validAfter(waypoint -> waypoint.name = "   "));
        assertFalse(validAfter(waypoint -> waypoint.name = "n".repeat(65)));
        assertFalse(validAfter(waypoint -> waypoint.dimension = "Minecraft:Overworld"));
        assertFalse(validAfter(waypoint -> waypoint.x = Integer.MIN_VALUE));
        // y is refused at 20000001 while z is still accepted at -30000000.
        assertFalse(validAfter(waypoint -> waypoint.y = 20_000_001));
        assertTrue(validAfter(waypoint -> waypoint.z = -30_000_000));
    }

    @Test
    void harmlessOmissionsAreRepaired() {
        Waypoint waypoint = valid();
        waypoint.name = "  Home  ";
        waypoint.icon = "bed";
        waypoint.tagId = "  ";
        waypoint.markerStyle = "spiral";
        // A colour without an alpha byte must come back opaque, as 0xFFABCDEF.
        waypoint.color = 0x00ABCDEF;
        // An updatedAt earlier than createdAt must be raised to createdAt.
        waypoint.updatedAt = waypoint.createdAt - 5;
        // A null type on an automatic waypoint must become "automatic".
        waypoint.type = null;
        waypoint.automatic = true;
        assertTrue(waypoint.repairAndValidate());
        assertEquals("Home", waypoint.name);
        assertEquals("waydot:home", waypoint.icon);
        assertNull(waypoint.tagId);
        assertEquals("none", waypoint.markerStyle);
        assertEquals(0xFFABCDEF, waypoint.color);
        assertEquals(waypoint.createdAt, waypoint.updatedAt);
        assertEquals("automatic", waypoint.type);
        // An icon without a namespace falls back to DEFAULT_ICON, while "bed" above gained the
        // waydot namespace.
        waypoint.icon = "unnamespaced";
        waypoint.repairAndValidate();
        assertEquals(Waypoint.DEFAULT_ICON, waypoint.icon);
    }
}
