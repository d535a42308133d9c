/*
 * Lists the backup files for the current waypoint context and lets the user create, restore,
 * export, copy the path of, or delete them. refresh() reloads the list from WaydotClient.BACKUPS,
 * keeps or picks a selection and recomputes that entry's preview. rebuildRows() then recreates one
 * select button per visible row, and method_25394 draws the row text, preview and feedback from
 * the same entries, scroll and selection state. Restore and delete go through a confirmation
 * dialog that switches back to this screen before acting. Most actions report their outcome
 * through the shared feedback text and feedbackError flag.
 */
package online.valdaro.waydot.screen;

import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
import online.valdaro.waydot.transfer.WaypointBackupService;
import online.valdaro.waydot.util.WorldKeyUtil;

@Environment(EnvType.CLIENT)
public final class BackupManagerScreen extends class_437 {
    /**
     * Each row is 27 px tall. Its background fills 25 px, leaving a 2 px gap, and its select
     * button sits 3 px below the row's top.
     */
    private static final int ROW_HEIGHT = 27;
    /**
     * A zone is attached because entry instants carry none, and the date and time fields of this
     * pattern cannot be formatted from a bare Instant without one.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private final class_437 parent;
    /**
     * Holds only the per-row select buttons, so rebuildRows can remove exactly these and leave the
     * fixed buttons added in method_25426 in place.
     */
    private final List<class_339> rowWidgets = new ArrayList<>();

    private List<WaypointBackupService.BackupEntry> entries = List.of();
    private WaypointBackupService.BackupEntry selected;
    private WaypointBackupService.BackupPreview preview;
    private class_2561 feedback = class_2561.method_43473();
    private boolean feedbackError;
    private int listTop;
    private int listBottom;
    /**
     * Index of the first visible entry, kept between 0 and entries.size() - visibleRows().
     */
    private int scroll;

    public BackupManagerScreen(class_437 parent) {
        super(class_2561.method_43471("screen.waydot.backups.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Centres a content area at most 580 px wide. Width 854 gives (854-580)/2 = 137, and any
        // width below 600 falls back to 10. The same formula is repeated in rebuildRows and
        // method_25394, so all three must change together.
        int margin = Math.max(10, (field_22789 - 580) / 2);

        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.create_backup"), button -> createBackup())
                .method_46434(margin, 27, 108, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.refresh"), button -> refresh())
                .method_46434(margin + 112, 27, 68, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.copy_backup_path"), button -> {
                    field_22787.field_1774.method_1455(WaydotClient.BACKUPS.directory().toAbsolutePath().toString());
                    field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.backup_path_copied"), false);
                })
                .method_46434(field_22789 - margin - 132, 27, 132, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.backup_folder")))
                .method_46431());

        listTop = 55;
        // The list band runs from y 55 down to 91 px above the bottom, which leaves room for the
        // preview line, the feedback line and the two button rows. With height 480 the band is
        // 55..389.
        listBottom = field_22790 - 91;
        // Four action buttons share one row with three 4 px gaps (12 px). Width 854 gives
        // (854-274-12)/4 = 142 px each, and the width never drops below 58.
        int actionWidth = Math.max(58, (field_22789 - margin * 2 - 12) / 4);
        int actionY = field_22790 - 51;
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.restore"), button -> confirmRestore())
                .method_46434(margin, actionY, actionWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.export_copy"), button -> exportCopy())
                .method_46434(margin + actionWidth + 4, actionY, actionWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.copy_path"), button -> copySelectedPath())
                .method_46434(margin + (actionWidth + 4) * 2, actionY, actionWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.delete"), button -> confirmDelete())
                .method_46434(margin + (actionWidth + 4) * 3, actionY, actionWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 50, field_22790 - 26, 100, 20).method_46431());

        // Row layout depends on listTop and listBottom, so refresh must run after they are set
        // above.
        refresh();
    }

    private void refresh() {
        entries = WaydotClient.BACKUPS.list(WaydotClient.WAYPOINTS.contextKey());
        if (selected != null) {
            // Entries are reloaded as new values, so the selection is carried over by matching
            // file path. If that file is no longer listed, the selection becomes null.
            selected = entries.stream().filter(entry -> entry.path().equals(selected.path())).findFirst().orElse(null);
        }
        // Falls back to the first entry, so a non-empty list always has a selection after refresh.
        if (selected == null && !entries.isEmpty()) {
            selected = entries.get(0);
        }
        preview = selected == null ? null : WaydotClient.BACKUPS.preview(selected);
        rebuildRows();
    }

    private void rebuildRows() {
        for (class_339 widget : rowWidgets) {
            method_37066(widget);
        }
        rowWidgets.clear();
        // The list may have shrunk, for example after a delete, so scroll is clamped first. With
        // 20 entries and 12 visible rows, scroll can be at most 8.
        scroll = Math.min(scroll, Math.max(0, entries.size() - visibleRows()));
        int margin = Math.max(10, (field_22789 - 580) / 2);
        int end = Math.min(entries.size(), scroll + visibleRows());
        for (int index = scroll; index < end; index++) {
            WaypointBackupService.BackupEntry entry = entries.get(index);
            int y = listTop + (index - scroll) * ROW_HEIGHT + 3;
            // Each button captures its own entry. Choosing it swaps the selection and preview,
            // clears old feedback, and rebuilds the rows so the labels switch between the selected
            // and select texts.
            class_4185 choose = class_4185.method_46430(class_2561.method_43471(entry.equals(selected)
                            ? "action.waydot.selected_short" : "action.waydot.select_short"), button -> {
                        selected = entry;
                        preview = WaydotClient.BACKUPS.preview(entry);
                        feedback = class_2561.method_43473();
                        rebuildRows();
                    })
                    .method_46434(field_22789 - margin - 62, y, 58, 20)
                    .method_46431();
            rowWidgets.add(choose);
            method_37063(choose);
        }
    }

    private void createBackup() {
        // "manual" also becomes the reason shown in the list, through the backup_reason.waydot.
        // key prefix used in method_25394.
        boolean success = WaydotClient.BACKUPS.createSafetyBackup(WaydotClient.WAYPOINTS, "manual",
                WaydotClient.CONFIG.get());
        feedbackError = !success;
        feedback = class_2561.method_43471(success ? "message.waydot.backup_created"
                : "error.waydot.backup_create_failed");
        // refresh leaves feedback untouched, so the message set above survives while the list is
        // re-read.
        refresh();
    }

    private void confirmRestore() {
        // Restore needs validSelection, so a backup whose preview is invalid or has any invalid
        // entry cannot be restored.
        if (!validSelection()) {
            return;
        }
        field_22787.method_1507(new class_410(confirmed -> {
            // The dialog callback switches back to this screen first, so that both outcomes return
            // here and any restore feedback is shown on this screen.
            field_22787.method_1507(this);
            if (confirmed) {
                restore();
            }
        }, class_2561.method_43471("confirm.waydot.restore_backup.title"),
                class_2561.method_43469("confirm.waydot.restore_backup.message", selected.path().getFileName().toString()),
                class_2561.method_43471("action.waydot.restore"), class_2561.method_43471("gui.cancel")));
    }

    private void restore() {
        WaypointBackupService.RestoreResult result = WaydotClient.BACKUPS.restore(selected,
                WaydotClient.WAYPOINTS, WaydotClient.CONFIG.get());
        feedbackError = !result.success();
        // On failure, the result's errorKey is shown as a translation key, and the restored count
        // is used only on success.
        feedback = result.success()
                ? class_2561.method_43469("message.waydot.backup_restored", result.restored())
                : class_2561.method_43471(result.errorKey());
        refresh();
    }

    private void exportCopy() {
        if (!validSelection()) {
            return;
        }
        // Any exception from the export, not only I/O failures, becomes the export-failed
        // feedback. The backup list is not reloaded here.
        try {
            Path path = WaydotClient.BACKUPS.exportCopy(selected, WaydotClient.WAYPOINTS.contextKey(),
                    WorldKeyUtil.exportLabel(field_22787));
            feedbackError = false;
            feedback = class_2561.method_43469("message.waydot.backup_exported", path.getFileName().toString());
        } catch (Exception exception) {
            feedbackError = true;
            feedback = class_2561.method_43471("error.waydot.backup_export_failed");
        }
    }

    private void copySelectedPath() {
        // Unlike restore and export, copying the path and deleting need only a selection, so they
        // also work for backups whose preview is invalid.
        if (selected == null) {
            return;
        }
        field_22787.field_1774.method_1455(selected.path().toAbsolutePath().toString());
        field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.backup_file_copied"), false);
    }

    private void confirmDelete() {
        if (selected == null) {
            return;
        }
        field_22787.method_1507(new class_410(confirmed -> {
            // As with restore, the callback returns to this screen first. After a delete, the
            // selection is cleared so refresh picks the first remaining entry, and the feedback
            // set just before refresh is kept.
            field_22787.method_1507(this);
            if (confirmed) {
                boolean deleted = WaydotClient.BACKUPS.delete(selected);
                feedbackError = !deleted;
                feedback = class_2561.method_43471(deleted ? "message.waydot.backup_deleted"
                        : "error.waydot.backup_delete_failed");
                selected = null;
                refresh();
            }
        }, class_2561.method_43471("confirm.waydot.delete_backup.title"),
                class_2561.method_43469("confirm.waydot.delete_backup.message", selected.path().getFileName().toString()),
                class_2561.method_43471("action.waydot.delete"), class_2561.method_43471("gui.cancel")));
    }

    private boolean validSelection() {
        // Sets the error feedback itself, so callers only need to return when this is false.
        if (selected == null || preview == null || !preview.valid() || preview.invalidEntries() != 0) {
            feedbackError = true;
            feedback = class_2561.method_43471("error.waydot.backup_invalid");
            return false;
        }
        return true;
    }

    private int visibleRows() {
        // Never less than one row, so the scroll bounds and the row loops stay consistent even
        // when the window is too short for the list band.
        return Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel is captured only over the list band and only when entries overflow it.
        // Otherwise the event goes to super.
        if (mouseY >= listTop && mouseY <= listBottom && entries.size() > visibleRows()) {
            int old = scroll;
            // Each wheel event moves exactly one row, whatever its size. A positive verticalAmount
            // lowers scroll by one, so the list moves toward the first entry, within
            // 0..entries.size()-visibleRows().
            scroll = Math.max(0, Math.min(entries.size() - visibleRows(), scroll - (int) Math.signum(verticalAmount)));
            if (old != scroll) {
                rebuildRows();
            }
            // Returns true even when already at a limit, so the wheel event is consumed over the
            // list.
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 9, -856833);
        int margin = Math.max(10, (field_22789 - 580) / 2);
        context.method_25294(margin, listTop - 3, field_22789 - margin, listBottom, -2012148200);
        // Uses the same visible range as rebuildRows, so the drawn rows line up with their select
        // buttons.
        int end = Math.min(entries.size(), scroll + visibleRows());
        for (int index = scroll; index < end; index++) {
            WaypointBackupService.BackupEntry entry = entries.get(index);
            int y = listTop + (index - scroll) * ROW_HEIGHT;
            // The selected entry is highlighted by equals. Other rows alternate by absolute index,
            // so the stripes stay attached to entries while scrolling.
            context.method_25294(margin, y, field_22789 - margin, y + ROW_HEIGHT - 2,
                    entry.equals(selected) ? -1438370965 : (index % 2 == 0 ? 1428561970 : 1429219389));
            context.method_25303(field_22793, TIME.format(entry.instant()), margin + 7, y + 5, -1);
            // The reason is translated from the key prefix plus entry.reason(), then trimmed to
            // width - 2*margin - 190 px. At width 854 that is 854-274-190 = 390 px, starting 134
            // px in, after the timestamp.
            context.method_25303(field_22793,
                    field_22793.method_27523(class_2561.method_43471("backup_reason.waydot." + entry.reason()).getString(),
                            field_22789 - margin * 2 - 190),
                    margin + 134, y + 5, -4213295);
        }
        if (entries.isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43471("empty.waydot.no_backups"),
                    field_22789 / 2, (listTop + listBottom) / 2, -3160856);
        }
        // The preview line sits just under the list band, and the feedback goes 13 px lower.
        int previewY = listBottom + 3;
        // A valid preview shows its waypoint count and invalid-entry count. An invalid one shows
        // only its errorKey, and no selection shows nothing.
        if (preview != null && preview.valid()) {
            context.method_27535(field_22793, class_2561.method_43469("format.waydot.backup_preview",
                    preview.waypoints().size(), preview.invalidEntries()), margin, previewY, -3160856);
        } else if (preview != null) {
            context.method_27535(field_22793, class_2561.method_43471(preview.errorKey()), margin, previewY, -34953);
        }
        // Empty feedback, the initial value or the value after picking a row, draws nothing.
        if (!feedback.getString().isEmpty()) {
            context.method_27535(field_22793, feedback, margin, previewY + 13,
                    feedbackError ? -34953 : -9508953);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Returns to the parent screen given at construction.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }
}
