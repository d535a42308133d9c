/*
 * Checks the label declutterer, which gives each waypoint label a display state and a count on
 * every frame. The at helper builds a candidate centred on x with four nested rectangles, so
 * overlap is controlled by spacing alone. arrange keeps state between calls, which is why each
 * test first calls clear. The tests cover the fallback from full to compact to minimal to hidden
 * with a cluster, protected labels, switching decluttering off, and the six-frame settling delay.
 */
package online.valdaro.waydot.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import online.valdaro.waydot.render.HologramDeclutterer.Candidate;
import online.valdaro.waydot.render.HologramDeclutterer.DisplayState;
import online.valdaro.waydot.render.HologramDeclutterer.Layout;
import online.valdaro.waydot.render.HologramDeclutterer.Options;
import online.valdaro.waydot.render.HologramDeclutterer.Rect;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HologramDecluttererTest {
    static final Options ON = new Options(true, 2);

    /** A label centred on x whose full, compact, minimal and cluster rectangles are 100, 60, 20 and 30 wide. */
    static Candidate at(String id, double x, double distance, boolean protectedLabel) {
        // Full spans x±50 and is 30 high, compact x±30, minimal x±10 and cluster x±15. The
        // remaining flags are false except the protected one.
        return new Candidate(id, new Rect(x - 50, 0, x + 50, 30), new Rect(x - 30, 0, x + 30, 20), new Rect(x - 10, 0, x + 10, 10),
                new Rect(x - 15, 0, x + 15, 10), distance, false, protectedLabel, false);
    }

    static DisplayState state(Map<String, Layout> layouts, String id) {
        return layouts.get(id).state();
    }

    @BeforeEach
    void forget() {
        HologramDeclutterer.clear();
    }

    @Test
    void crowdedLabelsFallBackFromFullToCompactToMinimalThenHideIntoACluster() {
        // a (0, nearest) takes full, -50..50. For b at 85, full 35..135 overlaps a, but compact
        // 55..115 fits. For c at 130, full 80..180 and compact 100..160 hit b, but minimal
        // 120..140 fits. d at 0 sits entirely on a, so it hides and a becomes a cluster counting
        // 2.
        Map<String, Layout> layouts = HologramDeclutterer.arrange(List.of(
                at("a", 0, 1, false), at("b", 85, 2, false), at("c", 130, 3, false), at("d", 0, 4, false)), ON);
        assertEquals(new Layout(DisplayState.CLUSTER, 2), layouts.get("a"));
        assertEquals(DisplayState.COMPACT, state(layouts, "b"));
        assertEquals(DisplayState.MINIMAL, state(layouts, "c"));
        assertEquals(DisplayState.HIDDEN, state(layouts, "d"));
    }

    @Test
    void aProtectedLabelStaysFullCarriesTheCountAndDeclutteringOffShowsAll() {
        List<Candidate> crowd = List.of(at("far", 0, 50, true), at("near", 0, 1, false), at("other", 0, 2, false));
        // far is protected, so it stays full and carries the count of 3 even though it is
        // farthest. near and other sit on it and hide.
        Map<String, Layout> layouts = HologramDeclutterer.arrange(crowd, ON);
        assertEquals(new Layout(DisplayState.FULL, 3), layouts.get("far"));
        assertEquals(DisplayState.HIDDEN, state(layouts, "near"));
        Map<String, Layout> off = HologramDeclutterer.arrange(crowd, new Options(false, 2));
        // With decluttering off, every label shows full with a count of 1.
        assertEquals(new Layout(DisplayState.FULL, 1), off.get("near"));
    }

    @Test
    void aChangeSettlesAfterSixFramesUnlessTheLabelIsProtected() {
        // The first frame has a and b 500 apart, so both are full and b's full state is what later
        // frames must overcome.
        HologramDeclutterer.arrange(List.of(at("a", 0, 1, false), at("b", 500, 2, false)), ON);
        List<Candidate> crowded = List.of(at("a", 0, 1, false), at("b", 85, 2, false));
        // For five crowded frames b keeps full; the sixth call finally settles it to compact.
        for (int frame = 1; frame < 6; frame++) {
            assertEquals(DisplayState.FULL, state(HologramDeclutterer.arrange(crowded, ON), "b"), "frame " + frame);
        }
        assertEquals(DisplayState.COMPACT, state(HologramDeclutterer.arrange(crowded, ON), "b"));
        // Marking b protected shows it full at once, while a, unprotected, keeps its earlier
        // state.
        Map<String, Layout> aimed = HologramDeclutterer.arrange(List.of(at("a", 0, 1, false), at("b", 85, 2, true)), ON);
        assertEquals(DisplayState.FULL, state(aimed, "b"));
        assertEquals(DisplayState.FULL, state(aimed, "a"), "an unprotected label still waits");
    }
}
