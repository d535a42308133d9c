/*
 * Lists every waypoint tag in a scrolling page of rows, each with a visibility toggle and move up,
 * move down, edit and delete buttons, under create and restore-defaults buttons. Row buttons are
 * rebuilt from TAGS.all() whenever scrolling, moving or toggling visibility changes what is shown,
 * and are tracked in rowWidgets so the old set is removed first. Rendering draws each row's
 * stripe, color swatch, name and waypoint count separately, using the same scroll and visibleRows
 * so the text lines up with the buttons. Buttons that change tags are disabled when the store is
 * not writable; the visibility toggle stays enabled.
 */
package online.valdaro.waydot.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.waypoint.WaypointManager;

@Environment(EnvType.CLIENT)
public final class TagManagerScreen extends class_437 {
    /**
     * Row stripes are drawn 2 pixels shorter to leave a gap, and buttons sit 6 pixels below the
     * row top.
     */
    private static final int ROW_HEIGHT = 34;
    private final class_437 parent;
    /**
     * Only per-row buttons; the header and Done buttons are added once in init and never removed
     * here.
     */
    private final List<class_339> rowWidgets = new ArrayList<>();
    private int listTop;
    private int listBottom;
    /**
     * Index of the first tag shown, kept between 0 and the tag count minus the visible rows.
     */
    private int scroll;

    public TagManagerScreen(class_437 parent) {
        super(class_2561.method_43471("screen.waydot.tags.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Content is 500 pixels wide and centered, with at least a 10 pixel margin; an 800 wide
        // window gives left 150.
        int left = Math.max(10, (field_22789 - 500) / 2);
        class_4185 create = class_4185.method_46430(class_2561.method_43471("action.waydot.create_tag"),
                        button -> field_22787.method_1507(TagEditScreen.create(this, tag -> {})))
                .method_46434(left, 27, 110, 20)
                .method_46431();
        // Writability is read when the screen is initialized.
        create.field_22763 = WaydotClient.TAGS.isWritable();
        method_37063(create);

        class_4185 restore = class_4185.method_46430(class_2561.method_43471("action.waydot.restore_default_tags"),
                        button -> confirmRestore())
                .method_46434(left + 116, 27, 150, 20)
                .method_46431();
        restore.field_22763 = WaydotClient.TAGS.isWritable();
        method_37063(restore);

        listTop = 55;
        // Leaves room below the list for the Done button at height minus 26.
        listBottom = field_22790 - 32;
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 50, field_22790 - 26, 100, 20)
                .method_46431());
        // Must follow the listTop and listBottom assignments, since visibleRows reads them.
        rebuildRows();
    }

    private void rebuildRows() {
        // Without removing the old buttons, they would stay on screen and clickable beside the new
        // ones.
        for (class_339 widget : rowWidgets) {
            method_37066(widget);
        }
        rowWidgets.clear();

        List<WaypointTag> tags = WaydotClient.TAGS.all();
        // Clamps scroll after the list shrinks, e.g. after a delete or restore; with 10 tags and 6
        // rows the largest scroll is 4.
        scroll = Math.min(scroll, Math.max(0, tags.size() - visibleRows()));
        int left = Math.max(10, (field_22789 - 500) / 2);
        int end = Math.min(tags.size(), scroll + visibleRows());
        for (int index = scroll; index < end; index++) {
            WaypointTag tag = tags.get(index);
            int y = listTop + (index - scroll) * ROW_HEIGHT + 6;
            // Buttons are placed right to left from 4 pixels inside the right edge, each 24 pixels
            // left of the last (22 wide plus a 2 pixel gap).
            int x = field_22789 - left - 4;

            x -= 24;
            addMutationRow(button("action.waydot.delete_short", "tooltip.waydot.delete_tag", x, y,
                    () -> field_22787.method_1507(new TagDeleteScreen(this, tag))));
            x -= 24;
            addMutationRow(button("action.waydot.edit_short", "tooltip.waydot.edit_tag", x, y,
                    () -> field_22787.method_1507(TagEditScreen.edit(this, tag, saved -> {}))));
            x -= 24;
            addMutationRow(button("action.waydot.move_down_short", "tooltip.waydot.move_tag_down", x, y, () -> {
                // Rebuilds at once so the new order and the buttons' captured tags match the list.
                WaydotClient.TAGS.move(tag, 1);
                rebuildRows();
            }));
            x -= 24;
            addMutationRow(button("action.waydot.move_up_short", "tooltip.waydot.move_tag_up", x, y, () -> {
                WaydotClient.TAGS.move(tag, -1);
                rebuildRows();
            }));
            WaypointManager.TagVisibility state = WaydotClient.WAYPOINTS.tagVisibility(tag.id);
            String stateKey = switch (state) {
                case ALL_VISIBLE -> "visible";
                case ALL_HIDDEN -> "hidden";
                case MIXED -> "mixed";
            };
            // The label shows the current state; a click makes the tag visible unless it is
            // already fully visible, so mixed becomes visible and visible becomes hidden.
            boolean makeVisible = state != WaypointManager.TagVisibility.ALL_VISIBLE;
            addRow(class_4185.method_46430(class_2561.method_43471("tag_visibility.waydot." + stateKey), button -> {
                        WaydotClient.WAYPOINTS.setTagVisible(tag.id, makeVisible);
                        rebuildRows();
                    })
                    .method_46434(x - 45, y, 43, 20)
                    .method_46436(class_7919.method_47407(class_2561.method_43471(makeVisible
                            ? "tooltip.waydot.show_tag" : "tooltip.waydot.hide_tag")))
                    .method_46431());
        }
    }

    private class_4185 button(String label, String tooltip, int x, int y, Runnable action) {
        return class_4185.method_46430(class_2561.method_43471(label), button -> action.run())
                .method_46434(x, y, 22, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471(tooltip)))
                .method_46431();
    }

    private void addRow(class_4185 button) {
        rowWidgets.add(button);
        method_37063(button);
    }

    private void addMutationRow(class_4185 button) {
        // Set before adding, from the store's writability at rebuild time.
        button.field_22763 = WaydotClient.TAGS.isWritable();
        addRow(button);
    }

    private int visibleRows() {
        // At least one row even if the list area is shorter than a row; a 240 high window gives
        // (208 - 55) / 34 = 4.
        return Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
    }

    private void confirmRestore() {
        // Either answer comes back to this same screen instance.
        field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) {
                WaydotClient.TAGS.restoreDefaults();
            }
            field_22787.method_1507(this);
        }, class_2561.method_43471("confirm.waydot.restore_tags.title"),
                class_2561.method_43471("confirm.waydot.restore_tags.message")));
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Scrolls only while the pointer is over the list and more tags exist than rows fit;
        // otherwise the event goes to super.
        if (y >= listTop && y <= listBottom && WaydotClient.TAGS.all().size() > visibleRows()) {
            int old = scroll;
            // One row per wheel event whatever its size; positive vertical lowers scroll, then the
            // result is clamped to 0 through the tag count minus the visible rows.
            scroll = Math.max(0, Math.min(WaydotClient.TAGS.all().size() - visibleRows(), scroll - (int) Math.signum(vertical)));
            if (old != scroll) {
                rebuildRows();
            }
            // Consumed even at either end, so super never sees wheel events over a scrollable
            // list.
            return true;
        }
        return super.method_25401(x, y, horizontal, vertical);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 9, 0xFFF2ECFF);
        int left = Math.max(10, (field_22789 - 500) / 2);
        context.method_25294(left, listTop - 3, field_22789 - left, listBottom, 0x88110E18);
        List<WaypointTag> tags = WaydotClient.TAGS.all();
        int end = Math.min(tags.size(), scroll + visibleRows());
        for (int index = scroll; index < end; index++) {
            WaypointTag tag = tags.get(index);
            int y = listTop + (index - scroll) * ROW_HEIGHT;
            context.method_25294(left, y, field_22789 - left, y + ROW_HEIGHT - 2,
                    index % 2 == 0 ? 0x55262032 : 0x5530283D);
            // A tag with no color gets a gray swatch.
            context.method_25294(left + 7, y + 8, left + 21, y + 22, tag.color == null ? 0xFF777777 : tag.color);
            context.method_27535(field_22793, tag.displayName(), left + 28, y + 5, 0xFFFFFFFF);
            context.method_27535(field_22793,
                    class_2561.method_43469("format.waydot.tag_waypoint_count", WaydotClient.WAYPOINTS.countByTag(tag.id)),
                    left + 28, y + 18, 0xFFBFB5D1);
        }
        // Drawn centered in the list area when the store holds no tags.
        if (tags.isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43471("empty.waydot.no_tags"),
                    field_22789 / 2, (listTop + listBottom) / 2, 0xFFCFC4E8);
        }
        // Drawn last so the buttons sit over the row stripes and text.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }
}
