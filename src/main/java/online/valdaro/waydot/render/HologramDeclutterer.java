/*
 * Chooses, per call, how much of each waypoint label to draw so that screen rectangles do not
 * collide, then debounces changes per candidate id. arrange orders candidates by priority and
 * places them greedily against the rectangles already taken. A label that cannot fit even its
 * minimal rectangle is hidden and added to the nearest overlapping placement's count. Static state
 * keyed by id keeps each label's applied and pending layout between calls and is shared by every
 * caller; clear wipes it.
 */
package online.valdaro.waydot.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Small screen-space layout solver for waypoint labels.
 *
 * <p>Each waypoint asks for a full label first. If that rectangle overlaps
 * another label rectangle, it falls back to a compact rectangle, then to a tiny
 * glyph-only rectangle, and finally is hidden and counted into the nearest
 * overlapping label, which turns into a cluster unless it is protected. Layout
 * changes are only applied after they stay the same for a few frames.
 */
@Environment(EnvType.CLIENT)
final class HologramDeclutterer {
    /**
     * A changed layout must be wanted on this many consecutive calls before it is applied: the
     * first five calls keep the old layout and the sixth switches.
     */
    private static final int STABLE_FRAMES = 6;
    /**
     * An entry whose lastSeenFrame is more than 120 calls behind the counter is dropped at the end
     * of arrange.
     */
    private static final long STALE_FRAMES = 120L;
    private static final Map<String, Stability> STABILITY = new HashMap<>();
    /**
     * Counts arrange calls, and it advances even when decluttering is disabled.
     */
    private static long frame;

    private HologramDeclutterer() {}

    static void clear() { STABILITY.clear(); }

    /**
     * Assign each candidate the richest presentation that does not overlap a
     * more important waypoint label. Protected rows are drawn first, so crowds
     * lose detail around the player instead of kicking out the label a user is
     * intentionally approaching or selected.
     */
    static Map<String, Layout> arrange(List<Candidate> candidates, Options options) {
        frame++;
        // When disabled, every label is FULL with count 1 and all history is wiped, so after
        // re-enabling each id's first layout applies without delay.
        if (!options.enabled) {
            STABILITY.clear();
            Map<String, Layout> full = new HashMap<>();
            for (Candidate candidate : candidates) full.put(candidate.id, new Layout(DisplayState.FULL, 1));
            return Map.copyOf(full);
        }

        // The copy is sorted so the caller's list order is left unchanged.
        List<Candidate> ordered = new ArrayList<>(candidates);
        // Focused labels come first, then aimed, then near, then the closest; the id breaks
        // remaining ties, so "a" is placed before "b" at equal distance.
        ordered.sort(
                Comparator.comparingInt((Candidate candidate) -> candidate.focused ? 0 : 1)
                        .thenComparingInt(candidate -> candidate.aimed ? 0 : 1)
                        .thenComparingInt(candidate -> candidate.near ? 0 : 1)
                        .thenComparingDouble(Candidate::distance)
                        .thenComparing(Candidate::id));

        Map<String, MutableLayout> desired = new LinkedHashMap<>();
        List<Placement> occupied = new ArrayList<>();
        for (Candidate candidate : ordered) {
            // Protected labels take their full rectangle without any overlap test, so they may
            // overlap each other.
            boolean protectedLabel = candidate.focused || candidate.aimed || candidate.near;
            DisplayState state;
            Rect chosen;
            if (protectedLabel) {
                state = DisplayState.FULL;
                chosen = candidate.full;
            } else if (!overlaps(candidate.full, occupied, options.overlapPadding)) {
                state = DisplayState.FULL;
                chosen = candidate.full;
            } else if (!overlaps(candidate.compact, occupied, options.overlapPadding)) {
                state = DisplayState.COMPACT;
                chosen = candidate.compact;
            } else if (!overlaps(candidate.minimal, occupied, options.overlapPadding)) {
                state = DisplayState.MINIMAL;
                chosen = candidate.minimal;
            } else {
                Placement overlap = nearestOverlap(candidate.minimal, occupied, options.overlapPadding);
                if (overlap == null) {
                    state = DisplayState.MINIMAL;
                    chosen = candidate.minimal;
                } else {
                    state = DisplayState.HIDDEN;
                    chosen = candidate.minimal;
                    // The host's count starts at 1 for itself, so one absorbed neighbour makes it
                    // 2. An unprotected host swaps to its cluster rectangle for later checks, but
                    // earlier placements are not tested against that new rectangle.
                    overlap.layout.clusterCount++;
                    if (!overlap.protectedLabel) {
                        overlap.layout.state = DisplayState.CLUSTER;
                        overlap.rect = overlap.candidate.cluster;
                    }
                }
            }
            MutableLayout layout = new MutableLayout(state, 1);
            desired.put(candidate.id, layout);
            // Hidden labels are left out of occupied, so they never push later labels down.
            if (state != DisplayState.HIDDEN) occupied.add(new Placement(candidate, layout, chosen, protectedLabel));
        }

        Map<String, Layout> result = new HashMap<>();
        // The original list is walked so every input id appears in the result; duplicate ids share
        // one desired entry, and the one placed later in sort order wins.
        for (Candidate candidate : candidates) {
            MutableLayout layout = desired.get(candidate.id);
            Layout target = layout == null ? new Layout(DisplayState.HIDDEN, 1) : new Layout(layout.state, layout.clusterCount);
            result.put(candidate.id, stabilize(candidate.id, target, candidate.focused || candidate.aimed || candidate.near));
        }
        // Pruning runs after stabilize has refreshed lastSeenFrame, so ids present in this call
        // are never dropped.
        STABILITY.entrySet().removeIf(entry -> frame - entry.getValue().lastSeenFrame > STALE_FRAMES);
        return Map.copyOf(result);
    }

    /**
     * Returns the layout to draw. An unseen id gets its desired layout at once, and protected ids
     * bypass debouncing.
     */
    private static Layout stabilize(String id, Layout desired, boolean revealImmediately) {
        Stability stability = STABILITY.get(id);
        if (stability == null) {
            stability = new Stability(desired, desired, 0, frame);
            STABILITY.put(id, stability);
            return desired;
        }
        stability.lastSeenFrame = frame;
        if (revealImmediately) {
            stability.applied = desired;
            stability.pending = desired;
            stability.pendingFrames = 0;
            return desired;
        }
        // Wanting the applied layout again cancels any pending change.
        if (desired.equals(stability.applied)) {
            stability.pending = desired;
            stability.pendingFrames = 0;
            return stability.applied;
        }
        // Only consecutive identical targets accumulate; a different target restarts the count at
        // 1.
        if (desired.equals(stability.pending)) {
            stability.pendingFrames++;
        } else {
            stability.pending = desired;
            stability.pendingFrames = 1;
        }
        if (stability.pendingFrames >= STABLE_FRAMES) {
            stability.applied = desired;
            stability.pendingFrames = 0;
        }
        return stability.applied;
    }

    private static boolean overlaps(Rect rect, List<Placement> occupied, double padding) {
        for (Placement placement : occupied) if (rect.overlaps(placement.rect, padding)) return true;
        return false;
    }

    /**
     * Compares squared distances between centres, so centres at (0,0) and (3,4) score 25. A strict
     * comparison means ties keep the earlier, higher-priority placement.
     */
    private static Placement nearestOverlap(Rect rect, List<Placement> occupied, double padding) {
        Placement best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (Placement placement : occupied) {
            if (!rect.overlaps(placement.rect, padding)) continue;
            double dx = rect.centerX() - placement.rect.centerX();
            double dy = rect.centerY() - placement.rect.centerY();
            double candidateDistance = dx * dx + dy * dy;
            if (candidateDistance < distance) {
                best = placement;
                distance = candidateDistance;
            }
        }
        return best;
    }

    /** Which compositional detail should be rendered for this frame. */
    @Environment(EnvType.CLIENT)
    enum DisplayState { FULL, COMPACT, MINIMAL, CLUSTER, HIDDEN }

    @Environment(EnvType.CLIENT)
    record Rect(double left, double top, double right, double bottom) {
        /**
         * The comparisons are inclusive, so rectangles that only touch count as overlapping. For
         * example, right 10 with padding 2 against other.left 12 overlaps, because 12 >= 12. This
         * assumes left <= right and top <= bottom.
         */
        boolean overlaps(Rect other, double padding) {
            return right + padding >= other.left && left - padding <= other.right
                    && bottom + padding >= other.top && top - padding <= other.bottom;
        }
        double centerX() { return (left + right) * 0.5; }
        double centerY() { return (top + bottom) * 0.5; }
    }

    /**
     * Holds one rectangle for each presentation; any of the three flags makes the label protected.
     */
    @Environment(EnvType.CLIENT)
    record Candidate(String id, Rect full, Rect compact, Rect minimal,
                     Rect cluster, double distance, boolean focused, boolean aimed, boolean near) {}

    @Environment(EnvType.CLIENT)
    record Options(boolean enabled, double overlapPadding) {}

    /**
     * A clusterCount of 1 means the label stands for itself only.
     */
    @Environment(EnvType.CLIENT)
    record Layout(DisplayState state, int clusterCount) {}

    @Environment(EnvType.CLIENT)
    private static final class MutableLayout {
        private DisplayState state;
        private int clusterCount;

        private MutableLayout(DisplayState state, int clusterCount) {
            this.state = state;
            this.clusterCount = clusterCount;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Placement {
        private final Candidate candidate;

        private final MutableLayout layout;

        private Rect rect;

        private final boolean protectedLabel;

        private Placement(Candidate candidate, MutableLayout layout, Rect rect, boolean protectedLabel) {
            this.candidate = candidate;
            this.layout = layout;
            this.rect = rect;
            this.protectedLabel = protectedLabel;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Stability {
        private Layout applied;

        private Layout pending;
        private int pendingFrames;
        private long lastSeenFrame;

        private Stability(Layout applied, Layout pending, int pendingFrames, long firstSeenFrame) {
            this.applied = applied;
            this.pending = pending;
            this.pendingFrames = pendingFrames;
            this.lastSeenFrame = firstSeenFrame;
        }
    }
}
