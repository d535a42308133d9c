/*
 * Builds a client-side settings screen that edits the shared WaydotConfig in place, one section at
 * a time below a grid of section tabs. buildPage calls method_37067, clears the recorded row
 * labels, lays out the tabs three per row, then runs the builder for the selected section. Each
 * builder adds one label row and one right-aligned control per setting, stepping down by
 * ROW_HEIGHT. Each control callback writes into the config object and saves right away, and
 * closing saves again before returning to the parent. Rendering uses the panel bounds and labels
 * recorded by buildPage, so buildPage must run before the first draw.
 */
package online.valdaro.waydot.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.config.WaydotConfig;
import online.valdaro.waydot.screen.widget.ConfigSlider;

/**
 * Grouped settings screen.
 *
 * <p>Settings are grouped as General, Appearance, Tags, Icons, Decluttering,
 * Death Waypoints, Manager, Data, and Advanced. Only the currently selected
 * section is shown, below a row of section tabs.</p>
 */
@Environment(EnvType.CLIENT)
public final class WaydotSettingsScreen extends class_437 {
    /**
     * Colours the death-colour button cycles through, in order, as packed ARGB; the label shows
     * only the low 24 bits.
     */
    private static final int[] DEATH_COLORS = {0xFFE05252, 0xFFFF8C42, 0xFF9B6CFF, 0xFF4EA3FF, 0xFFF2F2F2};
    /**
     * With nine sections, three columns give three tab rows.
     */
    private static final int TAB_COLUMNS = 3;
    private static final int TAB_GAP = 4;
    /**
     * Vertical step shared by tab rows and setting rows; each striped label background is one
     * pixel shorter, leaving a gap between rows.
     */
    private static final int ROW_HEIGHT = 24;

    private final class_437 parent;
    /**
     * Filled while a section is built and drawn by method_25394; cleared on every rebuild so
     * switching sections does not stack rows from the previous one.
     */
    private final List<RowLabel> rowLabels = new ArrayList<>();
    /**
     * Starts at GENERAL for each new screen instance and is kept across rebuilds, because
     * method_25426 and the tab callbacks both rebuild from this field.
     */
    private Section section = Section.GENERAL;
    /**
     * Panel bounds are computed in buildPage and read only when drawing.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelBottom;
    /**
     * Position and width of the current section's tab, kept so the outline can be drawn after the
     * widgets.
     */
    private int selectedTabX;
    private int selectedTabY;
    private int selectedTabWidth;

    /**
     * Creates the settings screen.
     *
     * @param parent the screen to return to when this one is closed
     */
    public WaydotSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("screen.waydot.settings.title"));
        this.parent = parent;
    }

    /**
     * Delegates to buildPage so a re-run of method_25426 rebuilds the page for the stored section
     * rather than resetting to GENERAL.
     */
    @Override
    protected void method_25426() {
        buildPage();
    }

    private void buildPage() {
        method_37067();
        rowLabels.clear();
        // Caps the panel at 560 pixels and otherwise keeps 10 pixels on each side; a 400-wide
        // screen gives panelWidth 380 and panelLeft 10.
        panelWidth = Math.min(560, this.field_22789 - 20);
        panelLeft = (this.field_22789 - panelWidth) / 2;
        // Splits the panel into three columns minus two 4-pixel gaps: (380 - 8) / 3 = 124, and
        // (560 - 8) / 3 = 184 at full width.
        int tabWidth = (panelWidth - (TAB_COLUMNS - 1) * TAB_GAP) / TAB_COLUMNS;
        var sections = Section.values();
        for (int index = 0; index < sections.length; index++) {
            Section value = sections[index];
            // Index 4 (DECLUTTER) lands in column 1, row 1; with panelLeft 10 and tabWidth 124
            // that is x = 10 + 128 = 138, y = 27 + 24 = 51.
            int column = index % TAB_COLUMNS;
            int row = index / TAB_COLUMNS;
            int tabX = panelLeft + column * (tabWidth + TAB_GAP);
            int tabY = 27 + row * ROW_HEIGHT;
            // Each tab captures its own enum constant, stores it as the section and rebuilds the
            // whole page, which replaces every widget and label.
            class_4185 tab = class_4185.method_46430(value.label(), button -> {
                section = value;
                buildPage();
            }).method_46434(tabX, tabY, tabWidth, 20).method_46431();
            // field_22763 is false only for the tab of the section being shown, so only the other
            // tabs differ in that flag.
            tab.field_22763 = value != section;
            method_37063(tab);
            if (value == section) {
                selectedTabX = tabX;
                selectedTabY = tabY;
                selectedTabWidth = tabWidth;
            }
        }
        // Ceiling division so a partial last row still counts: nine sections give three rows, and
        // panelTop becomes 27 + 72 + 3 = 102.
        int tabRows = (sections.length + TAB_COLUMNS - 1) / TAB_COLUMNS;
        panelTop = 27 + tabRows * ROW_HEIGHT + 3;
        // Leaves 32 pixels at the bottom, where the done button sits 26 pixels above the screen's
        // bottom edge.
        panelBottom = this.field_22790 - 32;
        int top = panelTop + 6;
        switch (section) {
            case GENERAL -> general(panelLeft, top, panelWidth);
            case APPEARANCE -> appearance(panelLeft, top, panelWidth);
            case TAGS -> tags(panelLeft, top, panelWidth);
            case ICONS -> icons(panelLeft, top, panelWidth);
            case DECLUTTER -> declutter(panelLeft, top, panelWidth);
            case DEATH -> death(panelLeft, top, panelWidth);
            case MANAGER -> manager(panelLeft, top, panelWidth);
            case DATA -> data(panelLeft, top, panelWidth);
            case ADVANCED -> advanced(panelLeft, top, panelWidth);
        }
        // The done button calls method_25419, which saves and goes back to the parent.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 26, 100, 20).method_46431());
    }

    private void general(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.rendering.enabled", config.renderingEnabled,
                value -> config.renderingEnabled = value);
        addToggle(left, top + ROW_HEIGHT, width, "config.waydot.names", config.showNames,
                value -> config.showNames = value);
        addToggle(left, top + ROW_HEIGHT * 2, width, "config.waydot.distance", config.showDistance,
                value -> config.showDistance = value);
        addToggle(left, top + ROW_HEIGHT * 3, width, "config.waydot.icons", config.showIcons,
                value -> config.showIcons = value);
        // A stored distance of 0 means unlimited and maps to the slider's left end; other
        // distances scale over 10,000 blocks and are capped at 1, so 2,500 becomes 0.25 and 15,000
        // becomes 1.0.
        double distanceValue = config.maximumRenderDistance == 0
                ? 0.0
                : Math.min(1.0, config.maximumRenderDistance / 10_000.0);
        int controlX = controlX(left, width);
        int controlWidth = controlWidth(width);
        addRowLabel(left, top + ROW_HEIGHT * 4, width, "config.waydot.max_distance.label");
        method_37063(new ConfigSlider(controlX, top + ROW_HEIGHT * 4 + 2, controlWidth, distanceValue, value -> {
            // Slider values below 0.02 snap to 0 (unlimited); others round to the nearest 100
            // blocks, so 0.2537 becomes 2,537, then 25.37, then 25, then 2,500. The smallest
            // non-zero result is 200, and the text and the save use the same formula, so the label
            // matches the stored value.
            int distance = value < 0.02 ? 0 : (int) Math.round((value * 10_000.0) / 100.0) * 100;
            return distance == 0
                    ? class_2561.method_43471("config.waydot.value.unlimited")
                    : class_2561.method_43469("config.waydot.value.blocks", distance);
        }, value -> {
            config.maximumRenderDistance = value < 0.02 ? 0 : (int) Math.round((value * 10_000.0) / 100.0) * 100;
            save();
        }));
        addRowLabel(left, top + ROW_HEIGHT * 5, width, "config.waydot.marker_scale.label");
        // Marker scale covers 0.5 to 2.5 linearly, so a stored 1.0 puts the slider at 0.25; the
        // label uses Locale.ROOT so it prints a dot decimal, such as 1.00, in any locale.
        method_37063(new ConfigSlider(controlX, top + ROW_HEIGHT * 5 + 2, controlWidth, (config.markerScale - 0.5) / 2.0, value ->
                class_2561.method_43469("config.waydot.value.multiplier",
                        String.format(Locale.ROOT, "%.2f", 0.5 + value * 2.0)), value -> {
            config.markerScale = 0.5 + value * 2.0;
            save();
        }));
    }

    private void appearance(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.through_walls", config.throughWalls,
                value -> config.throughWalls = value);
        addToggle(left, top + ROW_HEIGHT, width, "config.waydot.distance_fade", config.distanceFade,
                value -> config.distanceFade = value);
        addToggle(left, top + ROW_HEIGHT * 2, width, "config.waydot.text_background", config.textBackground,
                value -> config.textBackground = value);
        addToggle(left, top + ROW_HEIGHT * 3, width, "config.waydot.text_shadow", config.textShadow,
                value -> config.textShadow = value);
        addRowLabel(left, top + ROW_HEIGHT * 4, width, "config.waydot.distance_style");
        // Cycles through a fixed list of string ids, each shown through the key
        // "config.waydot.distance_style." plus the id; the chosen id is stored as-is.
        method_37063(class_5676.method_32606((String value) -> class_2561.method_43471("config.waydot.distance_style." + value),
                        config.distanceStyle).method_32616().method_32620(List.of("metric", "blocks"))
                .method_32617(controlX(left, width), top + ROW_HEIGHT * 4 + 2, controlWidth(width), 20, class_2561.method_43473(),
                        (button, value) -> {
                            config.distanceStyle = value;
                            save();
                        }));
    }

    private void tags(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.tags.show_world", config.showTagsInWorld,
                value -> config.showTagsInWorld = value);
        addRowLabel(left, top + ROW_HEIGHT, width, "config.waydot.tags.format");
        // Same cycling pattern as the distance style, over four tag-format ids.
        method_37063(class_5676.method_32606((String value) -> class_2561.method_43471("config.waydot.tags.format." + value),
                        config.tagDisplayFormat).method_32616()
                .method_32620(List.of("parentheses", "bullet", "prefix", "name_only"))
                .method_32617(controlX(left, width), top + ROW_HEIGHT + 2, controlWidth(width), 20, class_2561.method_43473(),
                        (button, value) -> {
                            config.tagDisplayFormat = value;
                            save();
                        }));
        // Opens the tag manager with this screen as its parent.
        addAction(left, top + ROW_HEIGHT * 2, width, "config.waydot.tags.manage", "action.waydot.open",
                () -> field_22787.method_1507(new TagManagerScreen(this)), class_2561.method_43471("tooltip.waydot.tags"));
        addRowLabel(left, top + ROW_HEIGHT * 3, width, "config.waydot.tags.defaults");
        // Asks for confirmation through a class_410 with a boolean callback; defaults are restored
        // only on a yes, and either answer switches back to this screen.
        class_4185 restore = class_4185.method_46430(class_2561.method_43471("action.waydot.restore_default_tags"),
                button -> field_22787.method_1507(new class_410(confirmed -> {
                    if (confirmed) WaydotClient.TAGS.restoreDefaults();
                    field_22787.method_1507(this);
                }, class_2561.method_43471("confirm.waydot.restore_tags.title"),
                        class_2561.method_43471("confirm.waydot.restore_tags.message"))))
                .method_46434(controlX(left, width), top + ROW_HEIGHT * 3 + 2, controlWidth(width), 20).method_46431();
        // The restore button's field_22763 follows WaydotClient.TAGS.isWritable() as read when the
        // section is built.
        restore.field_22763 = WaydotClient.TAGS.isWritable();
        method_37063(restore);
    }

    private void icons(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.icons.resource_packs", config.showResourcePackIcons,
                value -> config.showResourcePackIcons = value);
        addRowLabel(left, top + ROW_HEIGHT, width, "config.waydot.icons.missing_behavior");
        method_37063(class_5676.method_32606((String value) -> class_2561.method_43471("config.waydot.icons.missing_behavior." + value),
                        config.missingIconBehavior).method_32616().method_32620(List.of("home", "warning"))
                .method_32617(controlX(left, width), top + ROW_HEIGHT + 2, controlWidth(width), 20, class_2561.method_43473(),
                        (button, value) -> {
                            config.missingIconBehavior = value;
                            save();
                        }));
        // method_1521 returns a future; its completion may run off the calling thread, so the
        // status message is queued through execute. A null exception selects the success key.
        addAction(left, top + ROW_HEIGHT * 2, width, "config.waydot.icons.resources", "action.waydot.reload_now", () ->
                        field_22787.method_1521()
                .whenComplete((unused, exception) -> field_22787.execute(() ->
                                field_22787.field_1705.method_1758(class_2561.method_43471(exception == null
                        ? "message.waydot.icons_reloaded" : "error.waydot.icons_reload_failed"), false))),
                        class_2561.method_43469("tooltip.waydot.reload_icons", WaydotClient.ICONS.resourcePackIconCount()));
    }

    private void declutter(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.declutter.enabled", config.declutteringEnabled,
                value -> config.declutteringEnabled = value);
        addRowLabel(left, top + ROW_HEIGHT, width, "config.waydot.declutter.padding");
        // Padding covers 0 to 24 pixels, so a stored 12 starts the slider at 0.5; the label and
        // the stored value both round to whole pixels.
        method_37063(new ConfigSlider(controlX(left, width), top + ROW_HEIGHT + 2, controlWidth(width),
                config.declutterOverlapPadding / 24.0,
                value -> class_2561.method_43469("config.waydot.value.pixels", (int) Math.round(value * 24.0)),
                value -> {
                    config.declutterOverlapPadding = (int) Math.round(value * 24.0);
                    save();
                }));
        addToggle(left, top + ROW_HEIGHT * 2, width, "config.waydot.declutter.keep_icons", config.declutterKeepIcons,
                value -> config.declutterKeepIcons = value);
        addToggle(left, top + ROW_HEIGHT * 3, width, "config.waydot.declutter.cluster_count",
                config.declutterShowClusterCount, value -> config.declutterShowClusterCount = value);
        addRowLabel(left, top + ROW_HEIGHT * 4, width, "config.waydot.declutter.aim_angle");
        // Aim angle covers 1 to 30 degrees, with the slider at (angle - 1) / 29. The stored angle
        // keeps its fraction while the label rounds it: slider 0.5 stores 15.5 and displays 16.
        method_37063(new ConfigSlider(controlX(left, width), top + ROW_HEIGHT * 4 + 2, controlWidth(width),
                (config.declutterAimAngle - 1.0) / 29.0,
                value -> class_2561.method_43469("config.waydot.value.degrees", (int) Math.round(1.0 + value * 29.0)),
                value -> {
                    config.declutterAimAngle = 1.0 + value * 29.0;
                    save();
                }));
    }

    private void death(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.death.enabled", config.deathWaypointsEnabled,
                value -> config.deathWaypointsEnabled = value);
        addRowLabel(left, top + ROW_HEIGHT, width, "config.waydot.death.retention");
        method_37063(class_5676.method_32606((String value) -> class_2561.method_43471("config.waydot.death.retention." + value),
                        config.deathRetention).method_32616().method_32620(List.of("latest", "multiple"))
                .method_32617(controlX(left, width), top + ROW_HEIGHT + 2, controlWidth(width), 20, class_2561.method_43473(),
                        (button, value) -> {
                            config.deathRetention = value;
                            save();
                        }));
        addRowLabel(left, top + ROW_HEIGHT * 2, width, "config.waydot.death.maximum.label");
        // Death waypoint limit covers 1 to 20; slider 0.5 gives round(9.5) = 10, so 11 is stored
        // and shown.
        method_37063(new ConfigSlider(controlX(left, width), top + ROW_HEIGHT * 2 + 2, controlWidth(width),
                (config.maximumDeathWaypoints - 1) / 19.0,
                value -> class_2561.method_43470(Integer.toString(1 + (int) Math.round(value * 19.0))),
                value -> {
                    config.maximumDeathWaypoints = 1 + (int) Math.round(value * 19.0);
                    save();
                }));
        addRowLabel(left, top + ROW_HEIGHT * 3, width, "config.waydot.death.color.label");
        method_37063(class_4185.method_46430(deathColorLabel(config.deathWaypointColor), button -> {
                    // Finds the current colour's palette position; a colour that is not in the
                    // palette leaves index at 0, so the next click picks the second entry.
                    int index = 0;
                    for (int i = 0; i < DEATH_COLORS.length; i++)
                        if (DEATH_COLORS[i] == config.deathWaypointColor) index = i;
                    config.deathWaypointColor = DEATH_COLORS[(index + 1) % DEATH_COLORS.length];
                    // Relabels the clicked button itself, because the page is not rebuilt after
                    // this change.
                    button.method_25355(deathColorLabel(config.deathWaypointColor));
                    save();
                }).method_46434(controlX(left, width), top + ROW_HEIGHT * 3 + 2, controlWidth(width), 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.death_color"))).method_46431());
        addRowLabel(left, top + ROW_HEIGHT * 4, width, "config.waydot.death.name_format");
        class_342 nameFormat = new class_342(this.field_22793, controlX(left, width), top + ROW_HEIGHT * 4 + 2,
                controlWidth(width), 20, class_2561.method_43471("config.waydot.death.name_format"));
        nameFormat.method_1880(64);
        nameFormat.method_47404(class_2561.method_43471("waypoint.waydot.death_name"));
        // The box starts with the stored format, and the placeholder text shows while it is empty.
        nameFormat.method_1852(config.deathNameFormat);
        nameFormat.method_1863(value -> {
            // The trimmed text is stored, so spaces typed at either end stay in the box but not in
            // the config; every edit triggers a save.
            config.deathNameFormat = value.trim();
            save();
        });
        method_37063(nameFormat);
    }

    private class_2561 deathColorLabel(int color) {
        // Masks off the alpha byte before formatting, so 0xFFE05252 is shown as #E05252.
        return class_2561.method_43470(String.format("#%06X", color & 0xFFFFFF));
    }

    private void manager(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.remember_filter", config.rememberLastFilter,
                value -> config.rememberLastFilter = value);
        addToggle(left, top + ROW_HEIGHT, width, "config.waydot.remember_sort", config.rememberLastSort,
                value -> config.rememberLastSort = value);
        addToggle(left, top + ROW_HEIGHT * 2, width, "config.waydot.confirm_deletion", config.confirmDeletion,
                value -> config.confirmDeletion = value);
    }

    private void data(int left, int top, int width) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        addToggle(left, top, width, "config.waydot.backups.automatic", config.automaticBackups,
                value -> config.automaticBackups = value);
        addRowLabel(left, top + ROW_HEIGHT, width, "config.waydot.backups.maximum");
        method_37063(new ConfigSlider(controlX(left, width), top + ROW_HEIGHT + 2, controlWidth(width),
                (config.backupMaximumPerContext - 1) / 49.0, value ->
                class_2561.method_43470(Integer.toString(1 + (int) Math.round(value * 49.0))),
                value -> {
                    config.backupMaximumPerContext = 1 + (int) Math.round(value * 49.0);
                    save();
                }));
        addRowLabel(left, top + ROW_HEIGHT * 2, width, "config.waydot.backups.retention");
        method_37063(new ConfigSlider(controlX(left, width), top + ROW_HEIGHT * 2 + 2, controlWidth(width),
                config.backupRetentionDays / 365.0, value -> {
            int days = (int) Math.round(value * 365.0);
            return days == 0 ? class_2561.method_43471("config.waydot.value.forever")
                    : class_2561.method_43469("config.waydot.value.days", days);
        }, value -> {
            config.backupRetentionDays = (int) Math.round(value * 365.0);
            save();
        }));
        // The waypoint list is taken from WAYPOINTS.all() at click time, not when the section was
        // built.
        addAction(left, top + ROW_HEIGHT * 3, width, "config.waydot.data.manage", "action.waydot.open",
                () -> field_22787.method_1507(new DataManagementScreen(this, WaydotClient.WAYPOINTS.all())),
                class_2561.method_43471("tooltip.waydot.data"));
        // Copies the absolute backup directory path; the tooltip holds the same path, computed
        // when the section is built.
        addAction(left, top + ROW_HEIGHT * 4, width, "config.waydot.backups.location", "action.waydot.copy_path", () -> {
            field_22787.field_1774.method_1455(WaydotClient.BACKUPS.directory().toAbsolutePath().toString());
            field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.backup_path_copied"), false);
        }, class_2561.method_43470(WaydotClient.BACKUPS.directory().toAbsolutePath().toString()));
    }

    private void advanced(int left, int top, int width) {
        addAction(left, top, width, "config.waydot.storage_location", "action.waydot.copy_path", () -> {
            field_22787.field_1774.method_1455(WaydotClient.WAYPOINTS.storage().directory().toAbsolutePath().toString());
            field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.storage_copied"), false);
        }, class_2561.method_43470(WaydotClient.WAYPOINTS.storage().directory().toAbsolutePath().toString()));
        addAction(left, top + ROW_HEIGHT, width, "config.waydot.reload", "action.waydot.reload_now", () -> {
            WaydotClient.WAYPOINTS.reload();
            field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.reloaded"), false);
        }, class_2561.method_43471("tooltip.waydot.reload"));
        addAction(left, top + ROW_HEIGHT * 2, width, "config.waydot.diagnostics", "action.waydot.copy", () -> {
            // Builds plain text from the load state, the waypoint count and the rendering flag,
            // read at click time.
            String diagnostics = "Waydot 1.0.0\nContext loaded: " + WaydotClient.WAYPOINTS.isLoaded()
                    + "\nWaypoint count: " + WaydotClient.WAYPOINTS.all().size()
                    + "\nRendering enabled: " + WaydotClient.CONFIG.get().renderingEnabled;
            field_22787.field_1774.method_1455(diagnostics);
            field_22787.field_1705.method_1758(class_2561.method_43471("message.waydot.diagnostics_copied"), false);
        }, class_2561.method_43471("tooltip.waydot.diagnostics"));
        // Same confirmation pattern as restoring tags: CONFIG.reset() runs only on a yes, and
        // either answer switches back to this screen.
        addAction(left, top + ROW_HEIGHT * 3, width, "config.waydot.reset", "action.waydot.reset_now",
                () -> field_22787.method_1507(new class_410(confirmed -> {
                    if (confirmed) WaydotClient.CONFIG.reset();
                    field_22787.method_1507(this);
                }, class_2561.method_43471("confirm.waydot.reset.title"),
                        class_2561.method_43471("confirm.waydot.reset.message"))),
                class_2561.method_43471("tooltip.waydot.reset"));
    }

    // Control helpers: each row shows a label, a control on the right, and an
    // optional hover tooltip.

    private void addToggle(int x, int y, int width, String key, boolean initial, Consumer<Boolean> changed) {
        // The label is recorded before the control is added; the callback writes through the
        // consumer and then saves, so each caller's lambda only has to assign the field.
        addRowLabel(x, y, width, key);
        method_37063(class_5676.method_32614(initial).method_32616().method_32617(controlX(x, width), y + 2,
                controlWidth(width), 20, class_2561.method_43473(), (button, value) -> {
                    changed.accept(value);
                    save();
                }));
    }

    /**
     * A null tooltip leaves the button without one; every call in this class passes a non-null
     * tooltip.
     */
    private void addAction(int x, int y, int width, String labelKey, String actionKey, Runnable action, class_2561 tooltip) {
        addRowLabel(x, y, width, labelKey);
        class_4185.class_7840 builder = class_4185.method_46430(class_2561.method_43471(actionKey), button -> action.run())
                .method_46434(controlX(x, width), y + 2, controlWidth(width), 20);
        if (tooltip != null) builder.method_46436(class_7919.method_47407(tooltip));
        method_37063(builder.method_46431());
    }

    private void addRowLabel(int x, int y, int width, String key) {
        // The label starts 10 pixels in from the panel edge, and its width stops 10 pixels before
        // the control.
        rowLabels.add(new RowLabel(x + 10, y, controlX(x, width) - x - 20, class_2561.method_43471(key)));
    }

    private int controlWidth(int width) {
        // Half the panel minus 8, clamped to between 108 and 220: a 560 panel gives 220, a 380
        // panel gives 182, and a 200 panel gives 108.
        return Math.max(108, Math.min(220, width / 2 - 8));
    }

    private int controlX(int x, int width) {
        // Right-aligns the control 8 pixels inside the panel edge; panelLeft 10 with width 380
        // gives x = 10 + 380 - 182 - 8 = 200.
        return x + width - controlWidth(width) - 8;
    }

    private void save() {
        WaydotClient.CONFIG.save();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 9, 0xFFF2ECFF);
        context.method_25294(panelLeft, panelTop, panelLeft + panelWidth, panelBottom, 0xAA17131F);
        context.method_73198(panelLeft, panelTop, panelWidth, panelBottom - panelTop, 0xFF7654C4);
        for (int index = 0; index < rowLabels.size(); index++) {
            RowLabel row = rowLabels.get(index);
            // Alternates two row colours by label index, so the stripes follow the order in which
            // the section added its rows.
            int rowColor = index % 2 == 0 ? 0x44262032 : 0x4430283D;
            context.method_25294(panelLeft + 5, row.y, panelLeft + panelWidth - 5, row.y + ROW_HEIGHT - 1, rowColor);
            context.method_27535(this.field_22793, row.text, row.x, row.y + 8, 0xFFF2ECFF);
        }
        super.method_25394(context, mouseX, mouseY, delta);
        // The outline is 22 pixels tall, covering the 20-pixel tab plus one pixel above and below.
        context.method_73198(selectedTabX - 1, selectedTabY - 1, selectedTabWidth + 2, 22, 0xFF9B6CFF);
    }

    @Override
    public void method_25419() {
        save();
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /** The sections of the settings screen, in tab order. */
    @Environment(EnvType.CLIENT)
    private enum Section {
        GENERAL("general"),
        APPEARANCE("appearance"),
        TAGS("tags"),
        ICONS("icons"),
        DECLUTTER("declutter"),
        DEATH("death"),
        MANAGER("manager"),
        DATA("data"),
        ADVANCED("advanced");

        private final String id;

        Section(String id) {
            this.id = id;
        }

        class_2561 label() {
            return class_2561.method_43471("config.waydot.section." + id);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RowLabel(int x, int y, int width, class_2561 text) {}
}
