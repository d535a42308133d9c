/*
 * Lists candidate files from the transfer service, previews the selected one against the current
 * waypoints, and after a confirmation dialog applies it with the chosen duplicate mode. refresh
 * reloads the file list and keeps or replaces the selection. select computes the preview that
 * confirmImport checks and applyImport consumes. rebuildRows adds one select button per visible
 * row and shares scroll, listTop and ROW_HEIGHT with render so buttons and rows line up. After an
 * import the preview is recomputed, so its counts reflect the new waypoint set.
 */
package online.valdaro.waydot.screen;

import java.nio.file.Path;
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
import net.minecraft.class_5676;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.transfer.WaypointTransferService;

@Environment(EnvType.CLIENT)
public final class WaypointImportScreen extends class_437 {
    private static final int ROW_HEIGHT = 26;
    /**
     * fileWidgets holds only the per-row select buttons, so they can be removed on each rebuild.
     */
    private final class_437 parent; private final List<class_339> fileWidgets = new ArrayList<>();
    /**
     * selected and preview change together: select sets both, and refresh clears both when the
     * chosen file disappears. files stays empty until the first refresh.
     */
    private List<Path> files = List.of(); private Path selected; private WaypointTransferService.ImportPreview preview;
    private WaypointTransferService.DuplicateMode duplicateMode = WaypointTransferService.DuplicateMode.SKIP_EXACT;
    private class_2561 feedback = class_2561.method_43473(); private boolean feedbackError; private int listTop, listBottom, scroll;

    public WaypointImportScreen(class_437 parent) { super(class_2561.method_43471("screen.waydot.import.title")); this.parent = parent; }
    @Override protected void method_25426() {
        int margin = Math.max(10, (field_22789 - 560) / 2);
        int contentWidth = field_22789 - (margin * 2);
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.copy_import_path"), button -> {
            // Passes the absolute imports directory path as a string to field_1774, then shows the
            // import_path_copied message.
            field_22787.field_1774.method_1455(WaydotClient.TRANSFERS.importsDirectory().toAbsolutePath().toString());
            field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.import_path_copied"), false);
        }).method_46434(margin, 27, 128, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.import_folder"))).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.refresh"), button -> refresh())
                .method_46434(margin + 132, 27, 70, 20).method_46431());
        // Width contentWidth-206 fills the rest of the row after the 128 px and 70 px buttons and
        // their 4 px gaps.
        method_37063(class_5676.method_32606(value ->
                class_2561.method_43471("duplicate_mode.waydot." + value.id()), duplicateMode)
                .method_32624(WaypointTransferService.DuplicateMode.values())
                .method_32617(margin + 206, 27, contentWidth - 206, 20,
                        class_2561.method_43471("field.waydot.duplicates"), (button, value) -> duplicateMode = value));
        // The list ends 91 px above the bottom. The preview line sits at listBottom+3, feedback 13
        // px below it, and the buttons at -27.
        listTop = 55; listBottom = field_22790 - 91;
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.import"), button -> confirmImport())
                .method_46434(field_22789 / 2 - 104, field_22790 - 27, 100, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.import"))).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(field_22789 / 2 + 4, field_22790 - 27, 100, 20).method_46431());
        // Runs last, after listTop and listBottom are set, because rebuildRows and visibleRows
        // read them.
        refresh();
    }

    private void refresh() {
        files = WaydotClient.TRANSFERS.importFiles();
        // The selection is dropped when its file is no longer listed, compared by Path equality.
        if (selected != null && !files.contains(selected)) { selected = null; preview = null; }
        // Auto-selects the first file, which also computes its preview.
        if (selected == null && !files.isEmpty()) select(files.get(0));
        rebuildRows();
    }

    private void select(Path path) {
        // The preview compares the file against the current waypoints. Feedback is cleared so old
        // messages don't stick to the new file.
        selected = path; preview = WaydotClient.TRANSFERS.preview(path, WaydotClient.WAYPOINTS.all());
        feedback = class_2561.method_43473(); feedbackError = false;
    }

    private void rebuildRows() {
        for (class_339 row : fileWidgets) method_37066(row); fileWidgets.clear();
        // Clamps scroll the same way as the export list, so the last page stays full.
        scroll = Math.min(scroll, Math.max(0, files.size() - visibleRows()));
        int margin = Math.max(10, (field_22789 - 560) / 2); int end = Math.min(files.size(), scroll + visibleRows());
        for (int index = scroll; index < end; ++index) {
            // The +3 centres the 20 px button in the 26 px row band.
            Path path = files.get(index); int y = listTop + (index - scroll) * ROW_HEIGHT + 3;
            class_4185 choose = method_37063(class_4185.method_46430(class_2561.method_43471(
                            path.equals(selected) ? "action.waydot.selected_short" : "action.waydot.select_short"), button -> {
                // Rebuilds after selecting so each button label switches between the "selected"
                // and "select" keys.
                select(path); rebuildRows();
            }).method_46434(field_22789 - margin - 62, y, 58, 20).method_46431());
            fileWidgets.add(choose);
        }
    }

    private void confirmImport() {
        // Blocks the import when there is no preview or it is not usable. The preview's own error
        // key is shown when it has one, otherwise a generic key.
        if (preview == null || !preview.usable()) {
            feedback = class_2561.method_43471(preview == null || preview.errorKey() == null
                    ? "error.waydot.import_unavailable" : preview.errorKey());
            feedbackError = true; return;
        }
        // The dialog callback first returns to this screen and applies only if confirmed.
        // REPLACE_MATCHING gets its own title and message, and the message receives the preview's
        // waypoint count.
        field_22787.method_1507(new class_410(confirmed -> { field_22787.method_1507(this); if (confirmed) applyImport(); },
                class_2561.method_43471(duplicateMode == WaypointTransferService.DuplicateMode.REPLACE_MATCHING
                        ? "confirm.waydot.import_replace.title" : "confirm.waydot.import.title"),
                class_2561.method_43469(duplicateMode == WaypointTransferService.DuplicateMode.REPLACE_MATCHING
                        ? "confirm.waydot.import_replace.message" : "confirm.waydot.import.message",
                        preview.waypoints().size()), class_2561.method_43471("action.waydot.import"),
                class_2561.method_43471("gui.cancel")));
    }

    private void applyImport() {
        var result = WaydotClient.TRANSFERS.apply(preview, duplicateMode, WaydotClient.WAYPOINTS,
                WaydotClient.TAGS, WaydotClient.BACKUPS, WaydotClient.CONFIG.get());
        feedbackError = !result.success();
        feedback = result.success()
                ? class_2561.method_43469("message.waydot.import_complete", result.imported(), result.replaced(), result.skipped())
                : class_2561.method_43471(result.errorKey());
        // Recomputes the preview from the same file, so duplicate counts now include the waypoints
        // just added.
        preview = selected == null ? null : WaydotClient.TRANSFERS.preview(selected, WaydotClient.WAYPOINTS.all());
    }

    /**
     * At height 300, listBottom is 209 and (209-55)/26 = 5 rows, never fewer than 1.
     */
    private int visibleRows() { return Math.max(1, (listBottom - listTop) / ROW_HEIGHT); }
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Same rule as the export list: pointer over the list, more files than rows, one row per
        // event, and the event is consumed at the limits.
        if (mouseY >= listTop && mouseY <= listBottom && files.size() > visibleRows()) {
            int old = scroll;
            scroll = Math.max(0, Math.min(files.size() - visibleRows(), scroll - (int) Math.signum(verticalAmount)));
            if (old != scroll) rebuildRows(); return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 9, 0xFFF2ECFF);
        int margin = Math.max(10, (field_22789 - 560) / 2); context.method_25294(margin, listTop - 3, field_22789 - margin, listBottom, 0x88110E18);
        int end = Math.min(files.size(), scroll + visibleRows());
        for (int index = scroll; index < end; ++index) {
            Path path = files.get(index); int y = listTop + (index - scroll) * ROW_HEIGHT;
            context.method_25294(margin, y, field_22789 - margin, y + ROW_HEIGHT - 2,
                    path.equals(selected) ? 0xAA44336B : (index % 2 == 0 ? 0x55262032 : 0x5530283D));
            // Files whose parent is the imports directory are labelled as imports. Any other
            // parent is labelled as exports.
            String source = path.getParent().equals(WaydotClient.TRANSFERS.importsDirectory())
                    ? class_2561.method_43471("import_source.waydot.imports").getString()
                    : class_2561.method_43471("import_source.waydot.exports").getString();
            class_2561 fileLabel = class_2561.method_43469("format.waydot.import_file", path.getFileName().toString(), source);
            // 78 px is reserved on the right for the 58 px select button and its padding.
            context.method_25303(field_22793, field_22793.method_27523(fileLabel.getString(), field_22789 - (margin * 2) - 78),
                    margin + 7, y + 8, 0xFFFFFFFF);
        }
        if (files.isEmpty()) context.method_27534(field_22793,
                class_2561.method_43471("empty.waydot.no_import_files"), field_22789 / 2, (listTop + listBottom) / 2, 0xFFCFC4E8);
        int previewTop = listBottom + 3;
        // A preview without an error key shows the total, invalid, exact-duplicate and matching
        // counts. Otherwise its error key is drawn in red.
        if (preview != null && preview.errorKey() == null) {
            context.method_27535(field_22793, class_2561.method_43469("format.waydot.import_preview",
                    preview.waypoints().size(), preview.invalidEntries(), preview.exactDuplicates(),
                    preview.matchingEntries()), margin, previewTop, 0xFFCFC4E8);
        } else if (preview != null) {
            context.method_27535(field_22793, class_2561.method_43471(preview.errorKey()), margin, previewTop, 0xFFFF7777);
        }
        if (!feedback.getString().isEmpty()) context.method_27535(field_22793, feedback, margin,
                previewTop + 13, feedbackError ? 0xFFFF7777 : 0xFF6EE7A7);
        super.method_25394(context, mouseX, mouseY, delta);
    }
    /**
     * Returns to the screen that opened this one.
     */
    @Override public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }
}
