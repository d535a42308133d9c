package online.valdaro.waydot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One short test a job of ../shared/jobs.md, played through the launcher as a player would. */
class JobsTest {
    @TempDir
    Path dir;
    Game game;

    /** Starts the game, with these settings written first when given. */
    Game start(String settings) throws Exception {
        if (settings != null) {
            Files.createDirectories(dir.resolve("config/waydot"));
            Files.writeString(dir.resolve("config/waydot/config.json"), settings);
        }
        return game = new Game(dir);
    }

    Game start() throws Exception {
        return start(null);
    }

    @AfterEach
    void stop() throws Exception {
        if (game != null) game.close();
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** Quick waypoints at these x positions in the joined world, one tick each. */
    void quick(int... xs) {
        game.run("bind key.waydot.quick Q");
        for (int x : xs) game.run("pos " + x + " 64 0", "key Q", "tick");
    }

    @Test
    void start1_modLoadsWithSettingsPresetTagsKeyBindingsAndModMenuScreen() throws Exception {
        start();
        assertTrue(game.read("config.json").contains("\"schemaVersion\": 5"));
        assertEquals(8, count(game.read("tags.json"), "\"preset\""));
        assertTrue(game.run("world single A", "key M", "tick", "screen").contains("screen WaypointManagerScreen"));
        String settings = game.run("key ESCAPE", "modmenu", "screen");
        assertTrue(settings.contains("screen WaydotSettingsScreen") && settings.contains("\"Death Waypoints\""), settings);
    }

    @Test
    void worldContext2_eachWorldLoadsItsOwnWaypointsAndServerAddressesAreNormalised() throws Exception {
        start();
        game.run("world single A");
        quick(1);
        game.run("world server Example.COM");
        assertTrue(game.run("key M", "tick", "screen").contains("No waypoints yet"));
        game.run("key ESCAPE");
        quick(2, 3);
        game.run("world single A", "key M", "tick");
        assertTrue(game.run("screen").contains("1 of 1 waypoints"));
        game.run("world server example.com:25565", "key M", "tick");
        assertTrue(game.run("screen").contains("2 of 2 waypoints"));
        try (var files = Files.list(dir.resolve("config/waydot/waypoints"))) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void create3_editorFormFromThePlayerWithTagIconColourAndValidation() throws Exception {
        start();
        game.run("world single A", "pos 10 70 -20", "target 5 60 7", "key B", "tick");
        String editor = game.run("screen");
        assertTrue(editor.contains("\"10\"") && editor.contains("\"70\"") && editor.contains("\"-20\""), editor);
        assertTrue(editor.contains("button [489,368 80x20] \"Create\" inactive"), "an empty name disables Create");
        game.type("(Name)", "Mine entrance");
        game.click("Position: Current block");
        assertTrue(game.run("screen").contains("\"60\""), "target block copied");
        game.click("minecraft:overworld");
        game.run("type  x");
        assertTrue(game.run("screen").contains("\"minecraft:overworld x\" #FF7777"), "an invalid dimension turns red");
        game.click("⟳");
        game.click("Visible: ON");
        game.click("Tag: No tag");
        assertTrue(game.run("screen").contains("Tag: Base"));
        // A new tag made from the editor comes back selected, with the form kept.
        game.click("+");
        game.type("(Tag name)", "Camp");
        game.click("Create tag");
        String back = game.run("screen");
        assertTrue(back.contains("Tag: Camp") && back.contains("\"Mine entrance\""), back);
        game.type("(Search icons)", "sword");
        Matcher icon = Pattern.compile("image \\[(\\d+),(\\d+) 24x24\\]").matcher(game.run("screen"));
        assertTrue(icon.find());
        assertFalse(icon.find(), "one icon matches");
        icon.reset().find();
        game.run("click " + (Integer.parseInt(icon.group(1)) + 5) + " " + (Integer.parseInt(icon.group(2)) + 5));
        game.run("click 225 330");
        assertTrue(game.run("screen").contains("\"#4EA3FF\""), "palette pick writes the hex");
        game.click("#4EA3FF");
        game.run("key BACKSPACE", "type Q");
        String invalid = game.run("screen");
        assertTrue(invalid.contains("\"#4EA3FQ\" #FF7777") && invalid.contains("\"Create\" inactive"), invalid);
        game.run("key BACKSPACE", "type 0", "key ENTER");
        String file = game.waypointFile();
        assertTrue(file.contains("\"name\": \"Mine entrance\"") && file.contains("\"icon\": \"waydot:sword\"")
                && file.contains("\"y\": 60") && file.contains("\"visible\": false") && file.contains("\"color\": -11623440"), file);
        assertTrue(file.contains("\"tagId\""));
    }

    @Test
    void edit4_managerEditSavesOverTheSameWaypoint() throws Exception {
        start();
        game.run("world single A");
        quick(1);
        String id = game.waypointFile().replaceAll("(?s).*\"id\": \"([^\"]+)\".*", "$1");
        game.run("key M", "tick");
        game.click("E");
        assertTrue(game.run("screen").contains("Edit Waypoint"));
        game.click("Waypoint 1");
        game.run("key BACKSPACE", "type 9");
        game.click("Save");
        String file = game.waypointFile();
        assertTrue(file.contains("\"name\": \"Waypoint 9\"") && file.contains(id), file);
        assertEquals(1, count(file, "\"id\""));
    }

    @Test
    void manager5_searchFiltersSortRememberedAndScrolling() throws Exception {
        start();
        game.run("world single A", "key M", "tick");
        assertTrue(game.run("screen").contains("No waypoints yet"));
        game.run("key ESCAPE");
        quick(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        game.run("key M", "tick");
        String list = game.run("screen");
        assertTrue(list.contains("11 of 11 waypoints") && !list.contains("\"Waypoint 1\""), "nine rows fit, nearest first");
        game.run("scroll 400 200 -1", "scroll 400 200 -1");
        assertTrue(game.run("screen").contains("\"Waypoint 1\""));
        game.type("(Search waypoints)", "zzz");
        assertTrue(game.run("screen").contains("No waypoints match the search"));
        game.click("zzz");
        game.run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE");
        game.click("Show: All");
        game.click("Show: Visible");
        assertTrue(game.run("screen").contains("No waypoints match the filters"));
        game.click("Show: Hidden");
        game.click("Show: Automatic");
        game.click("Dimension: All");
        game.click("Sort: Distance");
        game.click("↑");
        String sorted = game.run("screen");
        assertTrue(sorted.indexOf("\"Waypoint 9\"") < sorted.indexOf("\"Waypoint 8\""), "by name, descending");
        game.run("key ESCAPE", "key M", "tick");
        String again = game.run("screen");
        assertTrue(again.contains("Sort: Name") && again.contains("Dimension: Current") && again.contains("\"↓\""), again);
    }

    @Test
    void rowActions6_showTagFocusDuplicateCopyShareDeleteAndGlobalToggle() throws Exception {
        start();
        game.run("world single A");
        quick(1);
        game.run("key M", "tick");
        game.click("●", 1);
        assertTrue(game.waypointFile().contains("\"visible\": false"));
        assertTrue(game.click("T").contains("Waypoint 1 is now tagged Base"));
        assertTrue(game.click("C").contains("[clipboard] 1, 64, 0"));
        assertTrue(game.click("S").contains("[clipboard] Waypoint 1 — 1 64 0 [minecraft:overworld]"));
        game.click("D");
        assertTrue(game.run("screen").contains("Waypoint 1 (copy) (Base)"));
        game.click("X", 1);
        assertTrue(game.run("screen").contains("Delete waypoint?"));
        game.click("Delete");
        assertTrue(game.run("screen").contains("1 of 1 waypoints"));
        String focus = game.click("F");
        assertTrue(focus.contains("[action bar] Focused Waypoint 1") && game.run("screen").contains("no screen"), focus);
        assertTrue(game.waypointFile().contains("\"visible\": true"), "focus shows a hidden waypoint");
        game.run("pos 1 64 -10");
        assertTrue(game.run("frame").contains("scale 0.0550"), "focused markers are drawn 1.25 times larger");
        game.run("key M", "tick");
        game.click("●");
        assertTrue(game.read("config.json").contains("\"renderingEnabled\": false"));
    }

    @Test
    void toggleRendering7_keyNFlipsSavesAndHidesMarkers() throws Exception {
        start();
        game.run("world single A");
        quick(0);
        game.run("pos 0 64 -10");
        assertTrue(game.run("frame").contains("world text \"Waypoint 1\""));
        assertTrue(game.run("key N", "tick").contains("[action bar] Waypoints hidden"));
        assertTrue(game.read("config.json").contains("\"renderingEnabled\": false"));
        assertTrue(game.run("frame").contains("nothing drawn"));
        assertTrue(game.run("key N", "tick").contains("[action bar] Waypoints shown"));
    }

    @Test
    void quickWaypoint8_unboundUntilBoundThenNumbered() throws Exception {
        start();
        game.run("world single A", "key Q", "tick");
        assertFalse(Files.exists(dir.resolve("config/waydot/waypoints")), "unbound by default");
        quick(0, 0);
        String file = game.waypointFile();
        assertTrue(file.contains("\"name\": \"Waypoint 1\"") && file.contains("\"name\": \"Waypoint 2\""), file);
    }

    @Test
    void nearest9_togglesTheNearestInThisDimensionOrSaysThereIsNone() throws Exception {
        start();
        game.run("world single A", "bind key.waydot.nearest_visibility V");
        assertTrue(game.run("key V", "tick").contains("[action bar] No waypoint in this dimension"));
        quick(100, 10);
        game.run("pos 0 64 0", "dimension minecraft:the_nether");
        assertTrue(game.run("key V", "tick").contains("No waypoint in this dimension"));
        game.run("dimension minecraft:overworld");
        assertTrue(game.run("key V", "tick").contains("[action bar] Hiding Waypoint 2"));
        assertTrue(game.run("key V", "tick").contains("[action bar] Showing Waypoint 2"));
    }

    @Test
    void deaths10_oneWaypointPerDeathKeptUpToTheMaximumWithTheNameFormat() throws Exception {
        start("{\"deathRetention\": \"multiple\", \"maximumDeathWaypoints\": 2, \"deathNameFormat\": \"RIP\"}");
        game.run("world single A");
        for (int death = 0; death < 3; death++) game.run("die", "tick", "tick", "respawn", "tick");
        String file = game.waypointFile();
        assertEquals(2, count(file, "\"name\": \"RIP\""), file);
        assertTrue(file.contains("\"icon\": \"waydot:skull\"") && file.contains("\"type\": \"death\""));
    }

    @Test
    void markers11_iconNameDistanceFadeDeclutterSettlingAndOff() throws Exception {
        start("{\"maximumRenderDistance\": 200}");
        game.run("world single A", "bind key.waydot.quick Q", "pos 30 64 60", "key Q", "tick");
        game.run("pos 70 64 60", "key Q", "tick", "pos 0 64 0", "key M", "tick");
        game.click("T");
        game.run("key ESCAPE");
        String apart = game.run("frame");
        assertTrue(apart.contains("world icon waydot:textures/gui/waypoint_icons.png uv 0.600-0.800 0.750-1.000"), apart);
        assertTrue(apart.contains("world text \"Waypoint 1 (Base)\"") && apart.contains("world text \"68 m\""), apart);
        // From far away the two overlap; the layout settles after six frames into one cluster with a count.
        game.run("pos 0 64 -100");
        for (int frame = 0; frame < 5; frame++) assertEquals(2, count(game.run("frame"), "world text \"Waypoint"));
        String cluster = game.run("frame");
        assertTrue(cluster.contains("world icon waydot:textures/waypoint_icons/multiple.png") && cluster.contains("world text \"2\""), cluster);
        assertFalse(cluster.contains("color #FF"), "markers near the limit fade");
        game.run("pos 0 64 -300");
        assertTrue(game.run("frame").contains("nothing drawn"), "beyond the maximum distance");
    }

    @Test
    void tags12_createEditMoveRestoreVisibilityAndDeleteAfterBackup() throws Exception {
        start();
        game.run("world single A");
        quick(1, 2);
        game.run("key M", "tick");
        game.click("T");
        game.click("T", 1);
        game.click("Tags");
        game.click("Create tag");
        game.type("(Tag name)", "Camp");
        game.click("Create tag");
        assertTrue(game.run("screen").contains("\"Camp\""));
        game.click("E", 8);
        game.run("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type base");
        String duplicate = game.run("screen");
        assertTrue(duplicate.contains("A tag with this name exists") && duplicate.contains("\"Save\" inactive"), duplicate);
        game.click("Cancel");
        game.click("▲", 8);
        String tags = game.read("tags.json");
        assertTrue(tags.indexOf("Camp") < tags.indexOf("tag.waydot.preset.project"), tags);
        game.click("Shown");
        assertEquals(2, count(game.waypointFile(), "\"visible\": false"));
        game.click("X");
        assertTrue(game.run("screen").contains("2 waypoints carry this tag"));
        game.click("Delete tag, keep its waypoints");
        assertFalse(game.read("tags.json").contains("tag.waydot.preset.base"));
        assertFalse(game.waypointFile().contains("tagId"), "the waypoints are kept, untagged");
        assertTrue(game.hasBackup("before-tag-delete"));
        game.click("Restore default tags");
        game.click("Yes");
        assertTrue(game.read("tags.json").contains("tag.waydot.preset.base"));
    }

    @Test
    void settings13_sectionsSavedAtOnceResetReloadAndCopies() throws Exception {
        start();
        game.run("world single A", "modmenu");
        String general = game.run("screen");
        for (String section : new String[]{"General", "Appearance", "Tags", "Icons", "Decluttering", "Death Waypoints", "Manager", "Data", "Advanced"}) {
            assertTrue(general.contains("\"" + section + "\""), section);
        }
        game.click("ON", 1);
        assertTrue(game.read("config.json").contains("\"showNames\": false"));
        game.click("1.00×");
        assertTrue(game.read("config.json").contains("\"markerScale\": 1.5"));
        game.click("Appearance");
        game.click("Metres and kilometres");
        assertTrue(game.read("config.json").contains("\"distanceStyle\": \"blocks\""));
        game.click("Icons");
        assertTrue(game.click("Reload").contains("[action bar] Resources reloaded"));
        game.click("Advanced");
        assertTrue(game.click("Reload").contains("[action bar] Waypoints reloaded"));
        assertTrue(game.click("Copy").contains("[clipboard] Waydot 1.0.0\nContext loaded: true"));
        assertTrue(game.click("Copy path").contains("[clipboard] " + dir.toAbsolutePath().resolve("config/waydot/waypoints")));
        game.click("Reset");
        game.click("Yes");
        String settings = game.read("config.json");
        assertTrue(settings.contains("\"showNames\": true") && settings.contains("\"distanceStyle\": \"metric\""), settings);
    }

    @Test
    void data14_summaryAndButtonsFollowTheStateAndCopyFolderPaths() throws Exception {
        start();
        game.run("modmenu");
        game.click("Data");
        game.click("Open");
        String outside = game.run("screen");
        assertTrue(outside.contains("\"Export\" inactive") && outside.contains("\"Import\" inactive") && outside.contains("\"Backups\" inactive"), outside);
        game.run("world single A");
        quick(1);
        game.run("key M", "tick");
        game.click("Data");
        String inside = game.run("screen");
        assertTrue(inside.contains("1 waypoints in this world, 1 in the current filter"), inside);
        assertFalse(inside.contains("inactive"), inside);
        // The summary (9 px high) lies outside every widget, and every widget inside the panel's outline.
        Matcher summary = Pattern.compile("text \\[\\d+,(\\d+)\\] \"1 waypoints").matcher(inside);
        Matcher panel = Pattern.compile("outline \\[(\\d+),(\\d+) (\\d+)x(\\d+)\\]").matcher(inside);
        assertTrue(summary.find() && panel.find(), inside);
        int textY = Integer.parseInt(summary.group(1));
        int[] outline = {Integer.parseInt(panel.group(1)), Integer.parseInt(panel.group(2)), Integer.parseInt(panel.group(3)), Integer.parseInt(panel.group(4))};
        Matcher widget = Game.WIDGET.matcher(inside);
        while (widget.find()) {
            int x = Integer.parseInt(widget.group(2)), y = Integer.parseInt(widget.group(3));
            int width = Integer.parseInt(widget.group(4)), height = Integer.parseInt(widget.group(5));
            assertTrue(textY + 9 <= y || textY >= y + height, widget.group());
            assertTrue(x >= outline[0] && y >= outline[1] && x + width <= outline[0] + outline[2] && y + height <= outline[1] + outline[3], widget.group());
        }
        assertTrue(game.click("Copy import folder").contains("[clipboard] " + dir.toAbsolutePath().resolve("config/waydot/imports")));
        assertTrue(Files.isDirectory(dir.resolve("config/waydot/imports")));
        assertTrue(game.click("Copy export folder").contains("[clipboard] " + dir.toAbsolutePath().resolve("config/waydot/exports")));
    }

    @Test
    void export15_scopesWriteJsonToTheExportsFolderAndAnEmptySelectionIsRefused() throws Exception {
        start();
        game.run("world single A");
        quick(1, 2);
        game.run("key M", "tick");
        game.click("●", 1);
        game.click("Data");
        game.click("Export");
        game.click("Export");
        assertTrue(game.run("screen").contains("Exported 2 waypoints to singleplayer-A-"));
        game.click("Scope: All waypoints");
        assertTrue(game.run("screen").contains("1 waypoints will be exported"));
        game.click("Scope: Visible waypoints");
        game.click("Scope: One tag");
        game.click("Scope: Current filter");
        game.click("Export");
        assertTrue(game.run("screen").contains("Nothing to export in this scope"));
        game.click("+", 1);
        game.click("Export");
        StringBuilder exported = new StringBuilder();
        try (var files = Files.list(dir.resolve("config/waydot/exports"))) {
            for (Path file : files.sorted().toList()) exported.append(Files.readString(file)).append('|');
        }
        assertEquals(3, count(exported.toString(), "\"name\""), exported.toString());
        assertTrue(exported.toString().matches("(?s)[^|]*\\|[^|]*\"Waypoint 2\"[^|]*\\|"), "the second file holds the selected row");
    }

    @Test
    void import16_previewDuplicateModeConfirmApplyAfterBackupWithTagsMapped() throws Exception {
        start();
        game.run("world single A");
        quick(1, 2);
        Path imports = Files.createDirectories(dir.resolve("config/waydot/imports"));
        Files.writeString(imports.resolve("a-broken.json"), "{ not json");
        Files.writeString(imports.resolve("friend.json"), """
                {"schemaVersion": 1, "tags": [{"id": "5f0f6e1c-1111-4a4a-9a9a-000000000001", "name": "Camp", "sortOrder": 0}],
                 "waypoints": [
                  {"id": "5f0f6e1c-1111-4a4a-9a9a-000000000002", "name": "waypoint 1", "dimension": "minecraft:overworld", "x": 1, "y": 64, "z": 0},
                  {"id": "5f0f6e1c-1111-4a4a-9a9a-000000000003", "name": "Waypoint 2", "dimension": "minecraft:overworld", "x": 9, "y": 9, "z": 9},
                  {"id": "5f0f6e1c-1111-4a4a-9a9a-000000000004", "name": "Lake", "dimension": "minecraft:overworld", "x": 5, "y": 60, "z": 5,
                   "tagId": "5f0f6e1c-1111-4a4a-9a9a-000000000001"},
                  {"id": "broken", "name": "", "dimension": "minecraft:overworld"}]}
                """);
        game.run("key M", "tick");
        game.click("Data");
        game.click("Import");
        assertTrue(game.run("screen").contains("This file is not a readable waypoint file"));
        game.click("Import");
        assertTrue(game.run("screen").contains("screen WaypointImportScreen"), "an unusable file is refused");
        game.click("○");
        assertTrue(game.run("screen").contains("3 waypoints, 1 invalid, 1 exact duplicates, 1 matching"));
        game.click("Import");
        game.click("Import");
        assertTrue(game.run("screen").contains("Imported 2, replaced 0, skipped 1"));
        String file = game.waypointFile();
        assertEquals(4, count(file, "\"name\""));
        assertTrue(file.contains("\"tagId\": \"5f0f6e1c-1111-4a4a-9a9a-000000000001\"") && game.read("tags.json").contains("\"Camp\""));
        assertTrue(game.hasBackup("before-import"));
    }

    @Test
    void backups17_automaticManualListPreviewRestoreExportCopyDeleteAndBrokenRefused() throws Exception {
        start();
        game.run("world single A");
        quick(1, 2);
        game.run("key M", "tick");
        game.click("Data");
        game.click("Backups");
        String list = game.run("screen");
        assertEquals(1, count(list, "\"Automatic\""), "one automatic backup within ten minutes");
        game.click("Create backup");
        assertTrue(game.run("screen").contains("Backup created"));
        game.click("○");
        String created = game.run("screen");
        assertTrue(created.contains("\"Manual\"") && created.contains("2 waypoints, 0 invalid entries"), created);
        assertTrue(game.click("Copy path").contains("-manual.json"));
        assertTrue(game.click("Export copy").contains("") && game.run("screen").contains("Exported a copy to"));
        game.run("key ESCAPE", "key ESCAPE");
        game.click("X");
        game.click("Delete");
        game.click("Data");
        game.click("Backups");
        game.click("Restore");
        game.click("Restore");
        assertTrue(game.run("screen").contains("Restored 2 waypoints"));
        assertEquals(2, count(game.waypointFile(), "\"name\""));
        assertTrue(game.hasBackup("before-restore"));
        Path folder;
        try (var folders = Files.list(dir.resolve("config/waydot/backups/automatic"))) {
            folder = folders.findFirst().orElseThrow();
        }
        Files.writeString(folder.resolve("20990101-000000-000-manual.json"), "{ broken");
        Files.setLastModifiedTime(folder.resolve("20990101-000000-000-manual.json"), java.nio.file.attribute.FileTime.fromMillis(4_000_000_000_000L));
        game.click("Refresh");
        game.click("○");
        game.click("Restore");
        assertTrue(game.run("screen").contains("This backup is invalid"));
        game.click("Delete");
        game.click("Delete");
        assertTrue(game.run("screen").contains("Backup deleted"));
        assertFalse(Files.exists(folder.resolve("20990101-000000-000-manual.json")));
    }

    @Test
    void packIcons18_validatedLoadedShownInThePickerAndTheWorldWithFallbacks() throws Exception {
        start();
        Path icons = Files.createDirectories(dir.resolve("packs/flags/assets/flags/textures/waypoint_icons"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, 2), "png", icons.resolve("red.png").toFile());
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, 2), "png", icons.resolve("odd.png").toFile());
        Files.writeString(dir.resolve("packs/flags/assets/flags/waypoint_icons.json"), """
                {"schemaVersion": 1, "icons": [{"id": "red", "texture": "flags:textures/waypoint_icons/red.png"},
                 {"id": "odd", "texture": "flags:textures/waypoint_icons/odd.png"}]}
                """);
        game.run("world single A", "pack packs/flags", "pos 0 64 -10", "key B", "tick");
        game.click(">");
        Matcher icon = Pattern.compile("image \\[(\\d+),(\\d+) 16x16\\] flags:textures/waypoint_icons/red.png").matcher(game.run("screen"));
        assertTrue(icon.find(), "the valid pack icon is on the second page");
        assertFalse(game.run("screen").contains("odd.png"), "a 20-pixel icon is refused");
        game.run("click " + (Integer.parseInt(icon.group(1)) + 12) + " " + (Integer.parseInt(icon.group(2)) + 12));
        game.type("(Name)", "Flag");
        game.run("key ENTER");
        assertTrue(game.waypointFile().contains("\"icon\": \"flags:red\""));
        assertTrue(game.run("frame").contains("world icon flags:textures/waypoint_icons/red.png uv 0.000-1.000"));
        Files.delete(dir.resolve("packs/flags/assets/flags/waypoint_icons.json"));
        game.run("reload");
        assertTrue(game.run("frame").contains("world icon waydot:textures/gui/waypoint_icons.png uv 0.000-0.200 0.000-0.250"), "falls back to home");
    }

    @Test
    void settingsFile19_olderSchemaIsMigratedAfterABackup() throws Exception {
        start("{\"schemaVersion\": 3, \"showNames\": false}");
        String settings = game.read("config.json");
        assertTrue(settings.contains("\"schemaVersion\": 5") && settings.contains("\"showNames\": false"), settings);
        try (var backups = Files.list(dir.resolve("config/waydot/backups/migrations"))) {
            assertTrue(backups.anyMatch(backup -> backup.getFileName().toString().startsWith("config-v3-")));
        }
    }

    @Test
    void stop20_settingsAndTagsAreSavedWhenTheClientStops() throws Exception {
        start();
        game.run("world single A");
        quick(1);
        Files.delete(dir.resolve("config/waydot/config.json"));
        Files.delete(dir.resolve("config/waydot/tags.json"));
        assertTrue(game.run("quit").contains("stopped"));
        assertTrue(game.read("config.json").contains("\"renderingEnabled\": true"));
        assertEquals(8, count(game.read("tags.json"), "\"preset\""));
        assertTrue(game.waypointFile().contains("Waypoint 1"));
    }
}
