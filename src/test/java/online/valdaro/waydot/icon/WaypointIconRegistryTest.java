/*
 * Checks how the icon registry reads waypoint_icons.json from resource packs and resolves icon
 * ids. The pack helper builds a pack folder holding PNGs of the given sizes, writes the metadata,
 * and registers the folder as file/<name>. method_14491 then reloads the registry from every
 * registered pack. The tests cover checking entries one at a time, ignoring another schema,
 * letting a later pack win, and the fallbacks for missing or legacy ids.
 */
package online.valdaro.waydot.icon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.class_3300;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointIconRegistryTest {
    @TempDir
    Path dir;
    final WaypointIconRegistry registry = new WaypointIconRegistry();
    final class_3300 resources = new class_3300();

    Path pack(String name, String metadata, int... sizes) throws Exception {
        Path root = dir.resolve(name);
        Path textures = Files.createDirectories(root.resolve("assets/flags/textures/waypoint_icons"));
        // Each size becomes <size>.png; size 20 is drawn 20 wide and 16 tall, so the oblong entry
        // points at a non-square image.
        for (int size : sizes) ImageIO.write(new BufferedImage(size, size == 20 ? 16 : size, BufferedImage.TYPE_INT_ARGB), "png", textures.resolve(size + ".png").toFile());
        Files.writeString(root.resolve("assets/flags/waypoint_icons.json"), metadata);
        resources.addPack("file/" + name, root);
        return root;
    }

    /**
     * Builds the JSON by plain concatenation, so ids and textures must not contain quotes or
     * backslashes.
     */
    static String icon(String id, String texture) {
        return "{\"id\": \"" + id + "\", \"texture\": \"" + texture + "\"}";
    }

    @Test
    void entriesAreValidatedOneByOne() throws Exception {
        Path root = pack("checks", "{\"schemaVersion\": 1, \"icons\": ["
                + icon("ok", "flags:textures/waypoint_icons/16.png") + ","
                + icon("big", "flags:textures/waypoint_icons/32.png") + ","
                + icon("other:ns", "flags:textures/waypoint_icons/16.png") + ","
                + icon("outside", "flags:textures/gui/16.png") + ","
                + icon("odd", "flags:textures/waypoint_icons/12.png") + ","
                + icon("oblong", "flags:textures/waypoint_icons/20.png") + ","
                + icon("fake", "flags:textures/waypoint_icons/fake.png") + ","
                + icon("gone", "flags:textures/waypoint_icons/none.png") + "]}", 16, 32, 12, 20);
        // fake.png holds text rather than PNG data.
        Files.writeString(root.resolve("assets/flags/textures/waypoint_icons/fake.png"), "not a png at all, but long enough");
        registry.method_14491(resources);
        // Of the eight entries only ok (16) and big (32) are kept. other:ns uses a namespace other
        // than flags, outside lies outside waypoint_icons, the 12 and 20-by-16 images are
        // rejected, fake is not an image, and gone has no file.
        assertEquals(2, registry.resourcePackIconCount());
        // Ids take the pack's assets namespace, so big resolves as flags:big.
        WaypointIconDefinition big = registry.resolve("flags:big", true, "home");
        assertEquals(32, big.sourceSize());
        // The source label capitalises the pack name that follows file/.
        assertEquals("Resource pack: Checks", big.sourceLabel().getString());
        assertEquals("waypoint.flags.icon.big", big.translationKey());
        assertEquals("big", big.label().getString(), "an untranslated icon shows its path");
        // With the flag false, even a valid pack icon is unavailable.
        assertFalse(registry.isAvailable("flags:ok", false), "resource-pack icons can be switched off");
    }

    @Test
    void aFileOfAnotherSchemaIsIgnoredAndALaterPackWins() throws Exception {
        pack("old", "{\"schemaVersion\": 2, \"icons\": [" + icon("flag", "flags:textures/waypoint_icons/16.png") + "]}", 16);
        pack("low", "{\"schemaVersion\": 1, \"icons\": [" + icon("home", "flags:textures/waypoint_icons/16.png") + "]}", 16);
        pack("high", "{\"schemaVersion\": 1, \"icons\": [" + icon("home", "flags:textures/waypoint_icons/24.png") + "]}", 24);
        registry.method_14491(resources);
        // old declares schema 2 and adds nothing. low and high both define flags:home, which
        // counts once, and high was registered later, so it supplies the icon.
        assertEquals(1, registry.resourcePackIconCount());
        assertEquals("file/high", registry.resolve("flags:home", true, "home").sourcePackId());
    }

    @Test
    void missingIconsFallBackToHomeOrWarningAndLegacyIdsStillResolve() {
        // With no packs loaded, flags:gone is unknown. The choice keeps the requested id, marks it
        // missing, and draws the fallback named by the third argument, here warning.
        WaypointIconRegistry.IconChoice missing = registry.choice("flags:gone", true, "warning");
        assertTrue(missing.missing());
        assertEquals("flags:gone", missing.id());
        assertEquals("waydot:warning", missing.definition().id());
        // A fallback name that is not recognised gives waydot:home, and the bare legacy id bed
        // also resolves to waydot:home.
        assertEquals("waydot:home", registry.resolve("flags:gone", true, "anything").id());
        assertEquals("waydot:home", registry.resolve("bed", true, "warning").id());
        // 20 built-in choices are offered; the cluster icon is not among them.
        assertEquals(20, registry.choices(true).size(), "the cluster icon is not offered");
    }
}
