/*
 * Checks CoordinateUtil's coordinate parsing and dimension-id check, and DistanceUtil's
 * formatting, against fixed inputs.
 */
package online.valdaro.waydot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextParsingTest {
    @Test
    void coordinatesStayWithinTheWorldAndNeverWrap() {
        // The bound of 30000000 is inclusive and surrounding spaces are allowed; with true as the
        // second argument the range is narrower, so 30000000 fails there while -20000000 still
        // passes.
        assertEquals(30_000_000, CoordinateUtil.parseCoordinate(" 30000000 ", false));
        assertNull(CoordinateUtil.parseCoordinate("30000001", false));
        assertNull(CoordinateUtil.parseCoordinate("30000000", true));
        assertEquals(-20_000_000, CoordinateUtil.parseCoordinate("-20000000", true));
        // 4294967296 is 2^32, which would wrap to 0 if cut to an int, so it must be rejected.
        assertNull(CoordinateUtil.parseCoordinate("4294967296", false));
        assertNull(CoordinateUtil.parseCoordinate("1.5", false));
        assertNull(CoordinateUtil.parseCoordinate(null, false));
        assertTrue(CoordinateUtil.isDimension(" mymod:sky_lands "));
        assertFalse(CoordinateUtil.isDimension("my mod:sky"));
    }

    @Test
    void distancesSwitchToKilometresFromOneThousandUnlessInBlocks() {
        assertEquals("999 m", DistanceUtil.format(999.4, "metric").getString());
        // 1530 m shows as 1.5 km with one decimal, and 999.4 rounds down to 999 m.
        assertEquals("1.5 km", DistanceUtil.format(1530, "metric").getString());
        assertEquals("1530 m", DistanceUtil.format(1530, "blocks").getString());
    }
}
