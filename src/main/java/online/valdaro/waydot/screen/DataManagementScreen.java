/*
 * Hub screen that opens the export, import and backup screens and copies the import and export
 * folder paths to the clipboard. The waypoint filter handed in is snapshotted at construction and
 * passed to the export screen. The summary shows the live total waypoint count next to the
 * snapshot's size. Each sub-screen receives this screen as its parent, and button enablement is
 * computed only when method_25426 runs.
 */
package online.valdaro.waydot.screen;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.waypoint.Waypoint;

@Environment(EnvType.CLIENT)
public final class DataManagementScreen extends class_437 {
    private final class_437 parent;
    /**
     * Fixed at construction, so the summary's second number does not change while this screen is
     * open, even if waypoints change.
     */
    private final List<Waypoint> currentFilter;

    public DataManagementScreen(class_437 parent, List<Waypoint> currentFilter) {
        super(class_2561.method_43471("screen.waydot.data.title"));
        this.parent = parent;
        // A null filter becomes an empty list. List.copyOf takes an unmodifiable snapshot and
        // throws if any element is null.
        this.currentFilter = currentFilter == null ? List.of() : List.copyOf(currentFilter);
    }

    @Override
    protected void method_25426() {
        // The panel is at most 420 px wide, with 10 px on each side in narrow windows. Buttons are
        // inset 12 px on both sides.
        int panelWidth = Math.min(420, field_22789 - 20);
        int left = (field_22789 - panelWidth) / 2;
        int buttonWidth = panelWidth - 24;
        // Button rows are 26 px apart. Buttons start at height/2-56, below the summary, and the panel
        // in method_25394 starts at height/2-100 and is 192 high, so these offsets must be changed together.
        int top = field_22790 / 2 - 56;
        class_4185 export = class_4185.method_46430(class_2561.method_43471("action.waydot.export"),
                        button -> field_22787.method_1507(new WaypointExportScreen(this, currentFilter)))
                .method_46434(left + 12, top, buttonWidth, 20).method_46431();
        // Export is enabled only when waypoints are loaded and at least one exists.
        export.field_22763 = WaydotClient.WAYPOINTS.isLoaded() && !WaydotClient.WAYPOINTS.all().isEmpty();
        method_37063(export);

        class_4185 importButton = class_4185.method_46430(class_2561.method_43471("action.waydot.import"),
                        button -> field_22787.method_1507(new WaypointImportScreen(this)))
                .method_46434(left + 12, top + 26, buttonWidth, 20).method_46431();
        // Import additionally requires the waypoint store to be writable.
        importButton.field_22763 = WaydotClient.WAYPOINTS.isLoaded() && WaydotClient.WAYPOINTS.isWritable();
        method_37063(importButton);

        class_4185 backups = class_4185.method_46430(class_2561.method_43471("action.waydot.backups"),
                        button -> field_22787.method_1507(new BackupManagerScreen(this)))
                .method_46434(left + 12, top + 52, buttonWidth, 20).method_46431();
        // Backups need only a loaded store, so they stay reachable when the store is not writable.
        backups.field_22763 = WaydotClient.WAYPOINTS.isLoaded();
        method_37063(backups);
        // The two path buttons split one row, each (buttonWidth-4)/2 wide with a 4 px gap. With
        // buttonWidth 396, they are 196 px wide at left+12 and left+212. This row sits 32 px below
        // the backups row rather than the usual 26.
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.copy_import_path"), button -> {
                    field_22787.field_1774.method_1455(WaydotClient.TRANSFERS.importsDirectory().toAbsolutePath().toString());
                    field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.import_path_copied"), false);
                })
                .method_46434(left + 12, top + 84, (buttonWidth - 4) / 2, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.import_folder"))).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.copy_export_path"), button -> {
                    field_22787.field_1774.method_1455(WaydotClient.TRANSFERS.exportsDirectory().toAbsolutePath().toString());
                    field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.export_path_copied"), false);
                })
                .method_46434(left + 16 + (buttonWidth - 4) / 2, top + 84, (buttonWidth - 4) / 2, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.export_folder"))).method_46431());
        // Done spans top+116 to height/2+80, so it stays inside the panel, whose bottom is at
        // height/2+92.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 / 2 - 50, top + 116, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        int panelWidth = Math.min(420, field_22789 - 20);
        int left = (field_22789 - panelWidth) / 2;
        int top = field_22790 / 2 - 100;
        context.method_25294(left, top, left + panelWidth, top + 192, -300477665);
        context.method_73198(left, top, panelWidth, 192, -9022268);
        context.method_27534(field_22793, field_22785, field_22789 / 2, top + 11, -856833);
        // The summary at top+29 (height/2-71) sits above the first button at height/2-56. The
        // total is re-read every frame.
        context.method_27534(field_22793,
                class_2561.method_43469("format.waydot.data_summary", WaydotClient.WAYPOINTS.all().size(),
                        currentFilter.size()), field_22789 / 2, top + 29, -4213295);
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
