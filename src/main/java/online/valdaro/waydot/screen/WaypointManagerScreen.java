/*
 * Shows the stored waypoints as a scrollable, filtered and sorted list of rows, each with its own
 * action buttons. method_25426 lays out the top bar, the search box, four selectors and a sort
 * direction button, restoring selector values from the config when remembering is enabled, and
 * then calls rebuild. rebuild is the one path that turns the search text and selector values into
 * displayed, clamps scroll and recreates the row buttons; the search box, every selector, the
 * scroll handler and several row actions call it again. method_25394 draws the same slice of
 * displayed that createRowWidgets put buttons on, so both must agree on scroll, listTop and
 * ROW_HEIGHT.
 */
package online.valdaro.waydot.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.screen.widget.IconRenderer;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.util.DistanceUtil;
import online.valdaro.waydot.util.WaypointText;
import online.valdaro.waydot.waypoint.Waypoint;

@Environment(EnvType.CLIENT)
public final class WaypointManagerScreen extends class_437 {
    /**
     * Vertical pixels per row, used for drawing, for button placement and by visibleRows. A list
     * running from 78 to 470 shows 392 / 40 = 9 rows.
     */
    private static final int ROW_HEIGHT = 40;
    private final class_437 parent;
    /**
     * Buttons of the rows currently shown. rebuild removes each of them from the screen and clears
     * this list before adding new ones, so buttons of rows scrolled out of view do not linger.
     */
    private final List<class_339> rowWidgets = new ArrayList<>();
    private class_342 search;
    private class_5676<String> dimensionFilter;
    private class_5676<String> tagFilter;
    private class_5676<String> visibilityFilter;
    private class_5676<String> sort;
    /**
     * Result of the last rebuild, already filtered and sorted. It starts empty so that drawing or
     * scrolling before the first rebuild sees no rows.
     */
    private List<Waypoint> displayed = List.of();
    private int listTop;
    private int listBottom;
    /**
     * Index in displayed of the first visible row; rebuild keeps it between zero and the size of
     * displayed minus visibleRows.
     */
    private int scroll;

    public WaypointManagerScreen(class_437 parent) {
        super(class_2561.method_43471("screen.waydot.manager.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Content is centred and at most 620 pixels wide, with a margin of at least 8. A width of
        // 900 gives margin 140 and content 620; a width of 427 gives margin 8 and content 411.
        int outerMargin = Math.max(8, (this.field_22789 - 620) / 2);
        int contentWidth = this.field_22789 - outerMargin * 2;
        // Under 500 pixels of content, the four labelled buttons share the first row in proportion
        // and the search box moves to its own row. That pushes the selectors from y 51 to 77 and
        // the list from 78 to 104.
        boolean stackedLayout = contentWidth < 500;
        int topGap = 4;
        // This is the space for the four proportional buttons after the 36-pixel toggle and four
        // 4-pixel gaps. Settings takes the remainder so rounding leaves no gap: content 411 gives
        // 359, split as 89, 71, 71 and 128.
        int actionTotal = contentWidth - 36 - topGap * 4;
        int addWidth = stackedLayout ? actionTotal * 25 / 100 : 88;
        int dataWidth = stackedLayout ? actionTotal * 20 / 100 : 58;
        int tagsWidth = stackedLayout ? actionTotal * 20 / 100 : 54;
        int settingsWidth = stackedLayout ? actionTotal - addWidth - dataWidth - tagsWidth : 80;
        // In the wide layout, Data, Tags and Settings are anchored to the right edge at fixed
        // offsets. Settings ends 40 pixels from the edge, which leaves a 4-pixel gap before the
        // 36-pixel toggle.
        int dataX = stackedLayout ? outerMargin + addWidth + topGap : this.field_22789 - outerMargin - 240;
        int tagsX = stackedLayout ? dataX + dataWidth + topGap : this.field_22789 - outerMargin - 178;
        int settingsX = stackedLayout ? tagsX + tagsWidth + topGap : this.field_22789 - outerMargin - 120;
        int searchY = stackedLayout ? 25 + 26 : 25;
        int filterY = stackedLayout ? searchY + 26 : 51;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.add"), button ->
                        this.field_22787.method_1507(WaypointEditorScreen.create(this)))
                .method_46434(outerMargin, 25, addWidth, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.add")))
                .method_46431());
        // In the wide layout the search box starts after the 88-pixel Add button and a gap, and
        // stretches up to the Data button, but it is never narrower than 80.
        int searchX = stackedLayout ? outerMargin : outerMargin + 94;
        this.search = new class_342(this.field_22793, searchX, searchY,
                stackedLayout ? contentWidth : Math.max(80, dataX - topGap - searchX), 20, class_2561.method_43471("field.waydot.search"));
        this.search.method_47404(class_2561.method_43471("field.waydot.search"));
        // Each text change refilters through rebuild. scroll is not reset here; rebuild only
        // clamps it.
        this.search.method_1863(value -> this.rebuild());
        this.method_37063(this.search);
        // The Data screen receives the currently filtered and sorted list rather than every
        // waypoint.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.data"), button ->
                        this.field_22787.method_1507(new DataManagementScreen(this, this.displayed)))
                .method_46434(dataX, 25, dataWidth, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.data")))
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.tags"), button ->
                        this.field_22787.method_1507(new TagManagerScreen(this)))
                .method_46434(tagsX, 25, tagsWidth, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.tags")))
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.settings"), button ->
                        this.field_22787.method_1507(new WaydotSettingsScreen(this)))
                .method_46434(settingsX, 25, settingsWidth, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.settings")))
                .method_46431());
        // The toggle flips renderingEnabled, relabels itself from the new value and saves the
        // config at once. It does not rebuild, because the list does not depend on this flag.
        this.method_37063(class_4185.method_46430(class_2561.method_43471(WaydotClient.CONFIG.get().renderingEnabled ? "action.waydot.enabled_short" : "action.waydot.disabled_short"), button -> {
                    WaydotClient.CONFIG.get().renderingEnabled = !WaydotClient.CONFIG.get().renderingEnabled;
                    button.method_25355(class_2561.method_43471(WaydotClient.CONFIG.get().renderingEnabled ? "action.waydot.enabled_short" : "action.waydot.disabled_short"));
                    WaydotClient.CONFIG.save();
                })
                .method_46434(this.field_22789 - outerMargin - 36, 25, 36, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.global_visibility")))
                .method_46431());
        List<String> dimensions = this.knownDimensions();
        // A remembered dimension is used only if it still names a known dimension; otherwise the
        // selector falls back to all. The tag, visibility and sort selectors below have the same
        // fallback.
        String savedDimension = WaydotClient.CONFIG.get().rememberLastFilter ? WaydotClient.CONFIG.get().lastDimensionFilter : "all";
        if (!dimensions.contains(savedDimension)) savedDimension = "all";
        int filterGap = 4;
        // Four gaps and the 30-pixel direction button come off first, then each selector gets a
        // share with a minimum, and sort takes the rest. For content 620 this gives filterWidth
        // 574, widths 160, 126 and 126, and a sort slot of 196.
        int filterWidth = contentWidth - 30 - filterGap * 4;
        int dimensionWidth = Math.max(68, filterWidth * 28 / 100);
        int tagWidth = Math.max(62, filterWidth * 22 / 100);
        int visibilityWidth = Math.max(62, filterWidth * 22 / 100);
        int tagFilterX = outerMargin + dimensionWidth + filterGap;
        int visibilityFilterX = tagFilterX + tagWidth + filterGap;
        int sortX = visibilityFilterX + visibilityWidth + filterGap;
        int sortWidth = this.field_22789 - outerMargin - sortX;
        // Picking a value stores it in lastDimensionFilter and saves even when rememberLastFilter
        // is off. That setting only decides whether the stored value is read back at init; the tag
        // and visibility selectors work the same way.
        this.dimensionFilter = class_5676.method_32606(this::dimensionLabel, savedDimension).method_32620(dimensions)
                .method_32617(outerMargin, filterY, dimensionWidth, 20,
                        class_2561.method_43471("filter.waydot.dimension"), (button, value) -> {
                            WaydotClient.CONFIG.get().lastDimensionFilter = value;
                            WaydotClient.CONFIG.save();
                            this.rebuild();
                        });
        this.method_37063(this.dimensionFilter);
        // Tag options are all, untagged, then each tag id in the order TAGS.all returns them.
        List<String> tagOptions = new ArrayList<>();
        tagOptions.add("all");
        tagOptions.add("untagged");
        WaydotClient.TAGS.all().forEach(tag -> tagOptions.add(tag.id));
        String savedTagFilter = WaydotClient.CONFIG.get().rememberLastFilter ? WaydotClient.CONFIG.get().lastTagFilter : "all";
        if (!tagOptions.contains(savedTagFilter)) savedTagFilter = "all";
        this.tagFilter = class_5676.method_32606(this::tagFilterLabel, savedTagFilter).method_32620(tagOptions)
                .method_32617(tagFilterX, filterY, tagWidth, 20, class_2561.method_43471("filter.waydot.tag"), (button, value) -> {
                    WaydotClient.CONFIG.get().lastTagFilter = value;
                    WaydotClient.CONFIG.save();
                    this.rebuild();
                });
        this.method_37063(this.tagFilter);
        List<String> visibilityOptions = List.of("all", "visible", "hidden", "automatic");
        String savedVisibility = WaydotClient.CONFIG.get().rememberLastFilter ? WaydotClient.CONFIG.get().lastVisibilityFilter : "all";
        if (!visibilityOptions.contains(savedVisibility)) savedVisibility = "all";
        this.visibilityFilter = class_5676.method_32606(value -> class_2561.method_43471("filter.waydot.visibility." + value), savedVisibility)
                .method_32620(visibilityOptions)
                .method_32617(visibilityFilterX, filterY, visibilityWidth, 20, class_2561.method_43471("filter.waydot.visibility"),
                        (button, value) -> {
                            WaydotClient.CONFIG.get().lastVisibilityFilter = value;
                            WaydotClient.CONFIG.save();
                            this.rebuild();
                        });
        this.method_37063(this.visibilityFilter);
        List<String> sortOptions = List.of("distance", "name", "tag", "created", "modified", "dimension");
        // Sort is restored only when rememberLastSort is set and falls back to distance.
        String savedSort = WaydotClient.CONFIG.get().rememberLastSort ? WaydotClient.CONFIG.get().lastSort : "distance";
        if (!sortOptions.contains(savedSort)) savedSort = "distance";
        // The button is 34 pixels narrower than its slot to leave room for the 30-pixel direction
        // button and a gap, but never narrower than 38. With a slot of 196 it is 162 wide.
        this.sort = class_5676.method_32606(value -> class_2561.method_43471("sort.waydot." + value), savedSort)
                .method_32620(sortOptions)
                .method_32617(sortX, filterY, Math.max(38, sortWidth - 34), 20, class_2561.method_43471("sort.waydot.label"),
                        (button, value) -> {
                            WaydotClient.CONFIG.get().lastSort = value;
                            WaydotClient.CONFIG.save();
                            this.rebuild();
                        });
        this.method_37063(this.sort);
        // Direction is always read from lastSortAscending, whatever rememberLastSort says.
        // Toggling it relabels the button, saves and resorts.
        this.method_37063(class_4185.method_46430(class_2561.method_43471(WaydotClient.CONFIG.get().lastSortAscending ? "action.waydot.ascending_short" : "action.waydot.descending_short"), button -> {
                    WaydotClient.CONFIG.get().lastSortAscending = !WaydotClient.CONFIG.get().lastSortAscending;
                    button.method_25355(class_2561.method_43471(WaydotClient.CONFIG.get().lastSortAscending ? "action.waydot.ascending_short" : "action.waydot.descending_short"));
                    WaydotClient.CONFIG.save();
                    this.rebuild();
                })
                .method_46434(this.field_22789 - outerMargin - 30, filterY, 30, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.sort_direction")))
                .method_46431());
        // The list starts below whichever filter row was used and ends 30 pixels above the bottom,
        // which leaves room for Done and the count line.
        this.listTop = stackedLayout ? 104 : 78;
        this.listBottom = this.field_22790 - 30;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 25, 100, 20).method_46431());
        // This must come last, because rebuild does nothing until the search box and all four
        // selectors exist.
        this.rebuild();
    }

    /**
     * The selector values are all and current first, then each dimension used by any waypoint,
     * sorted. The LinkedHashSet drops duplicates and keeps insertion order. A dimension no
     * waypoint uses is not offered, so a remembered filter for it falls back to all.
     */
    private List<String> knownDimensions() {
        Set<String> result = new LinkedHashSet<>();
        result.add("all");
        result.add("current");
        WaydotClient.WAYPOINTS.all().stream().map(waypoint -> waypoint.dimension).sorted().forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * The three vanilla dimension ids get translated names; any other id is shown as its id
     * string.
     */
    private class_2561 dimensionLabel(String dimension) {
        return switch (dimension) {
            case "all", "current" -> class_2561.method_43471("filter.waydot.dimension." + dimension);
            case "minecraft:overworld" -> class_2561.method_43471("dimension.waydot.overworld");
            case "minecraft:the_nether" -> class_2561.method_43471("dimension.waydot.nether");
            case "minecraft:the_end" -> class_2561.method_43471("dimension.waydot.end");
            default -> class_2561.method_43470(dimension);
        };
    }

    /**
     * A tag id that no longer resolves is labelled as untagged, but selecting it still filters on
     * that id.
     */
    private class_2561 tagFilterLabel(String id) {
        if (id.equals("all") || id.equals("untagged")) return class_2561.method_43471("filter.waydot.tag." + id);
        return WaydotClient.TAGS.find(id).map(WaypointTag::displayName).orElse(class_2561.method_43471("filter.waydot.tag.untagged"));
    }

    /**
     * Builds displayed in one pass. The query matches case-insensitively in the waypoint name or
     * its tag's display name. The dimension, tag and visibility filters follow, then the chosen
     * comparator. The id tie-breaker is added after any reversal, so ties always order by
     * ascending id.
     */
    private void rebuild() {
        // rebuild is reachable through the search responder, which is registered before the
        // selectors are created, so it returns until every input exists.
        if (this.dimensionFilter == null || this.tagFilter == null || this.visibilityFilter == null || this.sort == null || this.search == null) return;
        // Old row buttons are removed before new ones are added, so each visible row has exactly
        // one set.
        this.rowWidgets.forEach(this::method_37066);
        this.rowWidgets.clear();
        String query = this.search.method_1882().trim().toLowerCase(Locale.ROOT);
        String dimension = this.dimensionFilter.method_32603();
        String tag = this.tagFilter.method_32603();
        String visibility = this.visibilityFilter.method_32603();
        // This is empty when there is no world, so the current filter then only matches waypoints
        // with an empty dimension.
        String currentDimension = this.field_22787 == null || this.field_22787.field_1687 == null ? "" : this.field_22787.field_1687.method_27983().method_29177().toString();
        Comparator<Waypoint> comparator = this.comparator(this.sort.method_32603(), currentDimension);
        if (!WaydotClient.CONFIG.get().lastSortAscending) comparator = comparator.reversed();
        this.displayed = WaydotClient.WAYPOINTS.all().stream()
                .filter(waypoint -> query.isEmpty() || waypoint.name.toLowerCase(Locale.ROOT).contains(query)
                        || WaydotClient.TAGS.find(waypoint.tagId).map(value -> value.displayNameString().toLowerCase(Locale.ROOT).contains(query)).orElse(false))
                .filter(waypoint -> switch (dimension) { case "all" -> true; case "current" -> waypoint.dimension.equals(currentDimension); default -> waypoint.dimension.equals(dimension); })
                .filter(waypoint -> switch (tag) { case "all" -> true; case "untagged" -> waypoint.tagId == null; default -> tag.equals(waypoint.tagId); })
                .filter(waypoint -> switch (visibility) { case "visible" -> waypoint.visible; case "hidden" -> !waypoint.visible; case "automatic" -> waypoint.automatic; default -> true; })
                .sorted(comparator.thenComparing(waypoint -> waypoint.id))
                .toList();
        // Keeps the last page full: with 25 results and 9 visible rows, scroll is at most 16, so a
        // shrinking result pulls scroll back.
        int maximumScroll = Math.max(0, this.displayed.size() - this.visibleRows());
        this.scroll = Math.min(this.scroll, maximumScroll);
        this.createRowWidgets();
    }

    /**
     * Names compare in lower case. Tag order uses each tag's sortOrder, and untagged or unknown
     * tags get Integer.MAX_VALUE, so they come last when ascending. Any unrecognised value sorts
     * by distance.
     */
    private Comparator<Waypoint> comparator(String selected, String currentDimension) {
        return switch (selected) {
            case "name" -> Comparator.comparing(waypoint -> waypoint.name.toLowerCase(Locale.ROOT));
            case "tag" -> Comparator.comparingInt(waypoint -> WaydotClient.TAGS.find(waypoint.tagId).map(value -> value.sortOrder).orElse(Integer.MAX_VALUE));
            case "created" -> Comparator.comparingLong(waypoint -> waypoint.createdAt);
            case "modified" -> Comparator.comparingLong(waypoint -> waypoint.updatedAt);
            case "dimension" -> Comparator.comparing(waypoint -> waypoint.dimension);
            default -> Comparator.comparingDouble(waypoint -> distanceSquared(waypoint, currentDimension));
        };
    }

    /**
     * The squared value is enough for ordering. A waypoint in another dimension, or any waypoint
     * when there is no player, gets positive infinity, so it sorts after reachable ones when
     * ascending and before them when descending.
     */
    private double distanceSquared(Waypoint waypoint, String currentDimension) {
        if (this.field_22787 == null || this.field_22787.field_1724 == null || !waypoint.dimension.equals(currentDimension)) return Double.POSITIVE_INFINITY;
        return DistanceUtil.squared(waypoint.x, waypoint.y, waypoint.z, this.field_22787.field_1724.method_23317(), this.field_22787.field_1724.method_23318(), this.field_22787.field_1724.method_23321());
    }

    /**
     * At least one row even in a very short window, so the scroll and slice arithmetic never works
     * with zero.
     */
    private int visibleRows() {
        return Math.max(1, (this.listBottom - this.listTop) / ROW_HEIGHT);
    }

    private void createRowWidgets() {
        // Must equal the margin in method_25426 and method_25394, or the buttons drift off the
        // drawn rows.
        int rowMargin = Math.max(8, (this.field_22789 - 620) / 2);
        int first = this.scroll;
        int last = Math.min(this.displayed.size(), first + this.visibleRows());
        for (int index = first; index < last; index++) {
            Waypoint waypoint = this.displayed.get(index);
            // The 9-pixel offset centres a 20-pixel button in the 38-pixel drawn row, since 9 + 20
            // + 9 = 38.
            int rowTop = this.listTop + (index - first) * ROW_HEIGHT + 9;
            // The toggle flips visibility and rebuilds, so a row hidden under the visible filter
            // drops out at once.
            this.addRowButton(class_4185.method_46430(class_2561.method_43471(waypoint.visible ? "action.waydot.enabled_short" : "action.waydot.disabled_short"), button -> {
                        WaydotClient.WAYPOINTS.setVisible(waypoint, !waypoint.visible);
                        this.rebuild();
                    }).method_46434(rowMargin + 3, rowTop, 22, 20)
                    .method_46436(class_7919.method_47407(class_2561.method_43471(waypoint.visible ? "action.waydot.hide" : "action.waydot.show"))).method_46431());
            // Action buttons are placed right to left in 25-pixel steps, 22 wide plus a 3-pixel
            // gap, starting 3 pixels in from the row edge. The seven buttons take 175 pixels,
            // inside the 185 that method_25394 keeps free of text.
            int actionRight = this.field_22789 - rowMargin - 3;
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.delete_short", "tooltip.waydot.delete", actionRight, rowTop, () -> this.delete(waypoint)));
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.share_short", "tooltip.waydot.copy_share", actionRight, rowTop, () -> this.copyShare(waypoint)));
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.copy_short", "tooltip.waydot.copy_coordinates", actionRight, rowTop, () -> this.copyCoordinates(waypoint)));
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.duplicate_short", "tooltip.waydot.duplicate", actionRight, rowTop, () -> this.duplicate(waypoint)));
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.focus_short", "tooltip.waydot.focus", actionRight, rowTop, () -> this.focus(waypoint)));
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.tag_short", "tooltip.waydot.reassign_tag", actionRight, rowTop, () -> this.cycleTag(waypoint)));
            actionRight -= 25;
            this.addRowButton(this.shortButton("action.waydot.edit_short", "tooltip.waydot.edit", actionRight, rowTop, () ->
                    this.field_22787.method_1507(WaypointEditorScreen.edit(this, waypoint))));
        }
    }

    /**
     * Every row action is a 22 by 20 button with a tooltip; the click ignores the button and just
     * runs the action.
     */
    private class_4185 shortButton(String key, String tooltipKey, int x, int y, Runnable action) {
        return class_4185.method_46430(class_2561.method_43471(key), button -> action.run())
                .method_46434(x, y, 22, 20).method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey))).method_46431();
    }

    /**
     * Row buttons must go through here, so they are tracked in rowWidgets and rebuild can remove
     * them later.
     */
    private void addRowButton(class_4185 button) {
        this.rowWidgets.add(button);
        this.method_37063(button);
    }

    /**
     * Without confirmation the waypoint is removed and the list rebuilt at once. With confirmation
     * a dialog opens instead, and either answer switches back to this same screen instance; the
     * dialog path makes no rebuild call itself.
     */
    private void delete(Waypoint waypoint) {
        if (!WaydotClient.CONFIG.get().confirmDeletion) {
            WaydotClient.WAYPOINTS.remove(waypoint);
            this.rebuild();
            return;
        }
        this.field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) WaydotClient.WAYPOINTS.remove(waypoint);
            this.field_22787.method_1507(this);
        }, class_2561.method_43471("confirm.waydot.delete.title"),
                class_2561.method_43469("confirm.waydot.delete.message", waypoint.name),
                class_2561.method_43471("action.waydot.delete"), class_2561.method_43471("gui.cancel")));
    }

    private void duplicate(Waypoint source) {
        Waypoint copy = source.copyAsNew();
        // The copy's name comes from a translation that takes the source name as an argument and
        // is turned into a plain string at that moment.
        copy.name = class_2561.method_43469("waypoint.waydot.copy_name", source.name).getString();
        WaydotClient.WAYPOINTS.add(copy);
        this.rebuild();
    }

    private void copyCoordinates(Waypoint waypoint) {
        // Copies the coordinates separated by a comma and a space, for example 100, 64, -20, and
        // reports it in an overlay message.
        this.field_22787.field_1774.method_1455(waypoint.x + ", " + waypoint.y + ", " + waypoint.z);
        this.field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.copied"), false);
    }

    private void copyShare(Waypoint waypoint) {
        // The share text is the name, a dash, the space-separated coordinates and the dimension id
        // in brackets, for example Base — 100 64 -20 [minecraft:overworld].
        this.field_22787.field_1774.method_1455(waypoint.name + " — " + waypoint.x + " " + waypoint.y + " " + waypoint.z + " [" + waypoint.dimension + "]");
        this.field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.copied"), false);
    }

    /**
     * Moves the waypoint to the next tag in TAGS.all order and wraps around to no tag. With tags a
     * and b the options are null, a, b, so a goes to b and b goes to null. An unknown current id
     * gives indexOf -1, so it moves to index 0, no tag.
     */
    private void cycleTag(Waypoint waypoint) {
        List<String> options = new ArrayList<>();
        // null stands for "no tag"
        options.add(null);
        WaydotClient.TAGS.all().forEach(tag -> options.add(tag.id));
        int index = options.indexOf(waypoint.tagId);
        String next = options.get((index + 1) % options.size());
        WaydotClient.WAYPOINTS.setTag(waypoint, next);
        // If the new tag cannot be found, the message shows an empty tag name.
        this.field_22787.field_1705.method_1758(next == null
                ? class_2561.method_43469("message.waydot.tag_removed", waypoint.name)
                : class_2561.method_43469("message.waydot.tag_assigned", waypoint.name, WaydotClient.TAGS.find(next).map(WaypointTag::displayName).orElse(class_2561.method_43473())), false);
        this.rebuild();
    }

    /**
     * Focusing also makes the waypoint visible. It then switches the screen to null instead of
     * returning to parent.
     */
    private void focus(Waypoint waypoint) {
        WaydotClient.WAYPOINTS.focus(waypoint);
        if (!waypoint.visible) WaydotClient.WAYPOINTS.setVisible(waypoint, true);
        this.field_22787.field_1705.method_1758(class_2561.method_43469("message.waydot.focused", waypoint.name), false);
        this.field_22787.method_1507(null);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel input counts only over the list and only when rows overflow. Each event moves one
        // row by the sign of vertical, and a positive value lowers the index. The event is
        // consumed even at either end, but rebuild runs only when scroll actually changed.
        if (mouseY >= this.listTop && mouseY <= this.listBottom && this.displayed.size() > this.visibleRows()) {
            int previous = this.scroll;
            this.scroll = Math.max(0, Math.min(this.displayed.size() - this.visibleRows(), this.scroll - (int) Math.signum(vertical)));
            if (this.scroll != previous) this.rebuild();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Rows are drawn for the same slice that createRowWidgets used. Each row gets a
        // background, a 4-pixel colour stripe in the waypoint colour, the icon, the name line and
        // a detail line.
        this.method_52752(context);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFF2ECFF);
        context.method_25294(0, this.listTop - 2, this.field_22789, this.listBottom, 0x88110E18);
        int rowMargin = Math.max(8, (this.field_22789 - 620) / 2);
        String currentDimension = this.field_22787 == null || this.field_22787.field_1687 == null ? "" : this.field_22787.field_1687.method_27983().method_29177().toString();
        int last = Math.min(this.displayed.size(), this.scroll + this.visibleRows());
        for (int index = this.scroll; index < last; index++) {
            Waypoint waypoint = this.displayed.get(index);
            int y = this.listTop + (index - this.scroll) * ROW_HEIGHT;
            // The focused waypoint's highlight replaces the alternating even and odd row shades.
            int background = WaydotClient.WAYPOINTS.isFocused(waypoint) ? 0xAA44336B : (index % 2 == 0 ? 0x55262032 : 0x5530283D);
            context.method_25294(rowMargin, y, this.field_22789 - rowMargin, y + ROW_HEIGHT - 2, background);
            context.method_25294(rowMargin + 29, y + 5, rowMargin + 33, y + ROW_HEIGHT - 5, waypoint.color);
            IconRenderer.draw(context, WaydotClient.ICONS.resolve(waypoint.icon,
                    WaydotClient.CONFIG.get().showResourcePackIcons, WaydotClient.CONFIG.get().missingIconBehavior),
                    rowMargin + 39, y + 9, 20);
            int textX = rowMargin + 66;
            // Text is cut to the space between the icon column and the action buttons, with a
            // minimum of 40. At width 900 with margin 140, textX is 206 and textWidth is 369.
            int textWidth = Math.max(40, this.field_22789 - rowMargin - 185 - textX);
            context.method_25303(this.field_22793, this.field_22793.method_27523(WaypointText.managerName(waypoint, WaydotClient.TAGS).getString(), textWidth), textX, y + 6, 0xFFFFFFFF);
            class_2561 detail = class_2561.method_43469("format.waydot.coordinates", waypoint.x, waypoint.y, waypoint.z)
                    .method_27693("  ").method_10852(dimensionLabel(waypoint.dimension));
            // Distance is added only in the current dimension with a player present; it is the
            // square root of the value used for sorting.
            if (this.field_22787 != null && this.field_22787.field_1724 != null && waypoint.dimension.equals(currentDimension)) {
                double distance = Math.sqrt(this.distanceSquared(waypoint, currentDimension));
                detail = detail.method_27661().method_27693("  ").method_10852(DistanceUtil.format(distance, WaydotClient.CONFIG.get().distanceStyle));
            }
            context.method_25303(this.field_22793, this.field_22793.method_27523(detail.getString(), textWidth), textX, y + 22, 0xFFBFB5D1);
        }
        // Empty-state messages are checked in priority order: not loaded, no waypoints at all, no
        // match for a non-blank search, then no match for the selectors.
        if (!WaydotClient.WAYPOINTS.isLoaded()) this.drawEmpty(context, "empty.waydot.world_not_loaded");
        else if (WaydotClient.WAYPOINTS.all().isEmpty()) this.drawEmpty(context, "empty.waydot.no_waypoints");
        else if (this.displayed.isEmpty() && !this.search.method_1882().isBlank()) this.drawEmpty(context, "empty.waydot.no_search_matches");
        else if (this.displayed.isEmpty()) this.drawEmpty(context, "empty.waydot.no_filter_matches");
        // The count line shows the filtered number against the total.
        context.method_27535(this.field_22793, class_2561.method_43469("format.waydot.count", displayed.size(), WaydotClient.WAYPOINTS.all().size()), rowMargin, this.field_22790 - 20, 0xFFBFB5D1);
        // The super call comes after the rows, so widgets, including the row buttons, are painted
        // over the row backgrounds.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawEmpty(class_332 context, String key) {
        // The message is centred horizontally and placed at the vertical middle of the list area.
        context.method_27534(this.field_22793, class_2561.method_43471(key), this.field_22789 / 2, (this.listTop + this.listBottom) / 2, 0xFFCFC4E8);
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened this one.
        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
    }
}
