/*
 * Shows a page where the user picks an export format and a scope, then sends the matching
 * waypoints to the transfer service to be written to a file, and reports a count or an error.
 * buildPage lays out the fixed controls and ends by calling rebuildRows, which adds one toggle
 * button for each visible list row. The scroll handler and the render method share scroll,
 * listTop, listBottom and ROW_HEIGHT with rebuildRows, so the buttons and the drawn rows line up.
 * The list always shows every waypoint, while exportSelection applies the scope, so the count at
 * the bottom follows the scope. Scope, tag and picked ids live in fields and survive page
 * rebuilds.
 */
package online.valdaro.waydot.screen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.transfer.WaypointTransferService;
import online.valdaro.waydot.util.WorldKeyUtil;
import online.valdaro.waydot.waypoint.Waypoint;

@Environment(EnvType.CLIENT)
public final class WaypointExportScreen extends class_437 {
    @Environment(EnvType.CLIENT)
    private enum Scope {
        /**
         * Each id becomes part of the translation key "export_scope.waydot.<id>" for the scope
         * button label.
         */
        ALL("all"), VISIBLE("visible"), TAG("tag"), FILTER("filter"), SELECTED("selected");
        private final String id;
        Scope(String id) { this.id = id; }
    }
    private static final int ROW_HEIGHT = 28;
    /**
     * filteredIds is a snapshot of the ids passed in at construction. FILTER scope matches against
     * this set, not against the live list.
     */
    private final class_437 parent; private final Set<String> filteredIds;
    /**
     * Ids toggled through the row buttons. The set is kept across rebuilds and scope changes, so
     * leaving SELECTED and coming back keeps the picks.
     */
    private final Set<String> selectedIds = new HashSet<>();
    /**
     * Holds only the per-row buttons, so rebuildRows can remove them without touching the fixed
     * controls.
     */
    private final List<class_339> rowWidgets = new ArrayList<>();
    private WaypointTransferService.Format format = WaypointTransferService.Format.JSON;
    private Scope scope = Scope.ALL; private String selectedTag; private class_2561 feedback = class_2561.method_43473();
    /**
     * listTop and listBottom are set in buildPage before rebuildRows or visibleRows read them.
     * scroll is the index of the first shown row.
     */
    private boolean feedbackError; private int listTop, listBottom, scroll;

    public WaypointExportScreen(class_437 parent, List<Waypoint> currentFilter) {
        super(class_2561.method_43471("screen.waydot.export.title"));
        this.parent = parent; filteredIds = new HashSet<>();
        // A null filter leaves the set empty, so FILTER scope then exports nothing and hits the
        // empty-export error.
        if (currentFilter != null) currentFilter.forEach(waypoint -> filteredIds.add(waypoint.id));
        selectedTag = WaydotClient.TAGS.all().isEmpty() ? null : WaydotClient.TAGS.all().get(0).id;
    }

    @Override protected void method_25426() { buildPage(); }

    private void buildPage() {
        // Centres content at most 560 px wide, with at least 10 px on each side. At width 800 the
        // margin is 120 and the content is 560 wide. At width 400, (400-560)/2 = -80 is raised to
        // 10, giving 380.
        method_37067(); rowWidgets.clear(); int margin = Math.max(10, (field_22789 - 560) / 2);
        int contentWidth = field_22789 - (margin * 2);
        // Two equal halves with a 4 px gap: (560-4)/2 = 278 each.
        int half = (contentWidth - 4) / 2;
        method_37063(class_5676.method_32606(value ->
                class_2561.method_43471("export_format.waydot." + value.id()), format)
                .method_32624(WaypointTransferService.Format.values())
                .method_32617(margin, 27, half, 20, class_2561.method_43471("field.waydot.export_format"),
                        (button, value) -> format = value));
        // A scope change clears feedback and rebuilds the whole page, because the tag button and
        // the row buttons take their enabled state from scope.
        method_37063(class_5676.method_32606(value ->
                class_2561.method_43471("export_scope.waydot." + value.id), scope).method_32624(Scope.values())
                .method_32617(margin + half + 4, 27, half, 20, class_2561.method_43471("field.waydot.export_scope"),
                        (button, value) -> { scope = value; feedback = class_2561.method_43473(); buildPage(); }));

        List<String> tagIds = WaydotClient.TAGS.all().stream().map(tag -> tag.id).toList();
        // If tags exist now but none was chosen, the first one is picked.
        if (selectedTag == null && !tagIds.isEmpty()) selectedTag = tagIds.get(0);
        // "none" stands in for a missing tag so the button always has a value to show
        class_5676<String> tag = class_5676.method_32606((String id) ->
                        WaydotClient.TAGS.find(id).map(WaypointTag::displayName).orElse(class_2561.method_43471("tag.waydot.none")),
                        selectedTag == null ? "none" : selectedTag)
                .method_32620(tagIds.isEmpty() ? List.of("none") : tagIds)
                .method_32617(margin, 51, contentWidth, 20,
                        class_2561.method_43471("field.waydot.export_tag"), (button, value) -> {
                            // Maps the "none" placeholder back to null, so TAG scope then matches
                            // no waypoint.
                            selectedTag = "none".equals(value) ? null : value; rebuildRows();
                        });
        // The tag picker works only in TAG scope and only when at least one tag exists.
        tag.field_22763 = scope == Scope.TAG && !tagIds.isEmpty();
        method_37063(tag);

        // The list ends 68 px above the bottom, leaving room for the count line (-56), the
        // feedback line (-43) and the buttons (-27).
        listTop = 79; listBottom = field_22790 - 68;
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.export"), button -> export())
                .method_46434(field_22789 / 2 - 104, field_22790 - 27, 100, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.export"))).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(field_22789 / 2 + 4, field_22790 - 27, 100, 20).method_46431());
        rebuildRows();
    }

    private void rebuildRows() {
        for (class_339 row : rowWidgets) method_37066(row); rowWidgets.clear();
        // Clamps scroll so the last page stays full. With 10 waypoints and 4 rows, the largest
        // scroll is 6. A list that shrank pulls scroll back.
        List<Waypoint> points = displayed(); scroll = Math.min(scroll, Math.max(0, points.size() - visibleRows()));
        int margin = Math.max(10, (field_22789 - 560) / 2); int end = Math.min(points.size(), scroll + visibleRows());
        for (int index = scroll; index < end; ++index) {
            // The +4 sets the 20 px button inside the 28 px band that render draws from y.
            Waypoint point = points.get(index); int y = listTop + (index - scroll) * ROW_HEIGHT + 4;
            class_4185 select = method_37063(class_4185.method_46430(class_2561.method_43470(selectedIds.contains(point.id) ? "✓" : "+"), button -> {
                        // add returns false when the id is already present, so a second click
                        // removes it and the button toggles.
                        if (!selectedIds.add(point.id)) selectedIds.remove(point.id);
                        button.method_25355(class_2561.method_43470(selectedIds.contains(point.id) ? "✓" : "+"));
                    }).method_46434(margin + 4, y, 22, 20)
                    .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.export_select")))
                    .method_46431());
            // The buttons are drawn in every scope but can be clicked only in SELECTED.
            select.field_22763 = scope == Scope.SELECTED; rowWidgets.add(select);
        }
    }

    private List<Waypoint> displayed() { return WaydotClient.WAYPOINTS.all(); }
    /**
     * Filters the live waypoint list on every call. render calls it each frame for the count line.
     */
    private List<Waypoint> exportSelection() { return WaydotClient.WAYPOINTS.all().stream().filter(point -> switch (scope) {
        // TAG with no chosen tag matches nothing.
        case ALL -> true; case VISIBLE -> point.visible; case TAG -> selectedTag != null && selectedTag.equals(point.tagId);
        case FILTER -> filteredIds.contains(point.id); case SELECTED -> selectedIds.contains(point.id);
    }).toList(); }

    private void export() {
        List<Waypoint> selected = exportSelection();
        // An empty selection sets an error without calling the transfer service.
        if (selected.isEmpty()) { feedback = class_2561.method_43471("error.waydot.export_empty"); feedbackError = true; return; }
        try {
            Path path = WaydotClient.TRANSFERS.exportWaypoints(format, selected, WaydotClient.TAGS.all(),
                    WaydotClient.WAYPOINTS.contextKey(), WorldKeyUtil.exportLabel(field_22787));
            // The success message shows the count and only the file name, not the full path.
            feedback = class_2561.method_43469("message.waydot.export_complete", selected.size(), path.getFileName().toString());
            feedbackError = false;
        } catch (Exception exception) { feedback = class_2561.method_43471("error.waydot.export_failed"); feedbackError = true; }
    }

    /**
     * At height 300, listBottom is 232 and (232-79)/28 = 5 rows. The result is never below 1.
     */
    private int visibleRows() { return Math.max(1, (listBottom - listTop) / ROW_HEIGHT); }
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        var points = displayed();
        // Scrolls only when the pointer is over the list and there are more entries than rows. The
        // event is consumed even when scroll is already at a limit.
        if (mouseY >= listTop && mouseY <= listBottom && points.size() > visibleRows()) {
            int old = scroll;
            // signum moves exactly one row per event, whatever the amount. A positive amount
            // lowers scroll, moving up the list.
            scroll = Math.max(0, Math.min(points.size() - visibleRows(), scroll - (int) Math.signum(verticalAmount)));
            if (old != scroll) rebuildRows(); return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 9, 0xFFF2ECFF);
        int margin = Math.max(10, (field_22789 - 560) / 2);
        context.method_25294(margin, listTop - 3, field_22789 - margin, listBottom, 0x88110E18);
        var points = displayed(); int end = Math.min(points.size(), scroll + visibleRows());
        for (int index = scroll; index < end; ++index) {
            Waypoint point = points.get(index); int y = listTop + (index - scroll) * ROW_HEIGHT;
            context.method_25294(margin, y, field_22789 - margin, y + ROW_HEIGHT - 2,
                    index % 2 == 0 ? 0x55262032 : 0x5530283D);
            // A 4 px colour swatch sits between the toggle button (margin+4 to margin+26) and the
            // text at margin+41.
            context.method_25294(margin + 31, y + 5, margin + 35, y + 23, point.color);
            // The name is trimmed to leave 150 px for the button, swatch and padding.
            context.method_25303(field_22793, field_22793.method_27523(point.name,
                    field_22789 - (margin * 2) - 150), margin + 41, y + 5, 0xFFFFFFFF);
            context.method_27535(field_22793, class_2561.method_43469("format.waydot.coordinates",
                    point.x, point.y, point.z), margin + 41, y + 16, 0xFFBFB5D1);
        }
        context.method_27535(field_22793, class_2561.method_43469("format.waydot.export_count",
                exportSelection().size()), margin, field_22790 - 56, 0xFFCFC4E8);
        // Nothing is drawn while feedback is empty. The error flag picks red over green.
        if (!feedback.getString().isEmpty()) context.method_25303(field_22793,
                field_22793.method_27523(feedback.getString(), field_22789 - (margin * 2)), margin, field_22790 - 43,
                feedbackError ? 0xFFFF7777 : 0xFF6EE7A7);
        super.method_25394(context, mouseX, mouseY, delta);
    }
    /**
     * Returns to the screen that opened this one.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
