/*
 * Registers five client key bindings and polls them from tick, turning each press into a waypoint
 * action. register must run before tick, because tick uses the static fields that register fills
 * without checking them for null. Each binding is read in a while loop, so every press queued
 * since the last tick acts once. The actions open the editor or manager screen, flip and save the
 * shared rendering flag, drop a quick waypoint at the player's block, or toggle the nearest
 * waypoint's visibility, and report results as a HUD overlay message.
 */
package online.valdaro.waydot.keybind;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.screen.WaypointEditorScreen;
import online.valdaro.waydot.screen.WaypointManagerScreen;
import online.valdaro.waydot.waypoint.Waypoint;
import online.valdaro.waydot.waypoint.WaypointIcon;

@Environment(EnvType.CLIENT)
public final class WaydotKeybindings {
    /**
     * All five bindings are grouped under one category built from the mod's "general" id.
     */
    private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(Waydot.id("general"));
    /**
     * These stay null until register runs, and tick dereferences them directly.
     */
    private static class_304 create, manager, toggleRendering, quick, nearestVisibility;

    private WaydotKeybindings() {}

    public static void register() {
        create = register("key.waydot.create", GLFW.GLFW_KEY_B);
        manager = register("key.waydot.manager", GLFW.GLFW_KEY_M);
        toggleRendering = register("key.waydot.toggle_rendering", GLFW.GLFW_KEY_N);
        // GLFW_KEY_UNKNOWN leaves quick-create and nearest-visibility unbound until the player
        // assigns a key.
        quick = register("key.waydot.quick", GLFW.GLFW_KEY_UNKNOWN);
        nearestVisibility = register("key.waydot.nearest_visibility", GLFW.GLFW_KEY_UNKNOWN);
    }

    private static class_304 register(String key, int defaultKey) {
        // Each binding is a keyboard binding, and it is handed to Fabric's helper, whose return
        // value is stored.
        return KeyBindingHelper.registerKeyBinding(new class_304(key, class_3675.class_307.field_1668, defaultKey, CATEGORY));
    }

    public static void tick(class_310 client) {
        // Actions need both a player and a world, because createQuick reads the player's position
        // and the dimension, so nothing is polled while either is missing or while a screen is
        // open.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) return;
        while (create.method_1436()) client.method_1507(WaypointEditorScreen.create(null));
        while (manager.method_1436()) client.method_1507(new WaypointManagerScreen(null));
        // The flag is saved on every press so that it persists, and the message is chosen from the
        // new value after flipping.
        while (toggleRendering.method_1436()) {
            WaydotClient.CONFIG.get().renderingEnabled = !WaydotClient.CONFIG.get().renderingEnabled;
            WaydotClient.CONFIG.save();
            actionBar(client, WaydotClient.CONFIG.get().renderingEnabled ? "message.waydot.rendering_shown" : "message.waydot.rendering_hidden");
        }
        while (quick.method_1436()) createQuick(client);
        while (nearestVisibility.method_1436()) WaydotClient.WAYPOINTS.nearest(client).ifPresentOrElse(point -> { WaydotClient.WAYPOINTS.setVisible(point, !point.visible); client.field_1705.method_1758(class_2561.method_43469(point.visible ? "message.waydot.waypoint_shown" : "message.waydot.waypoint_hidden", point.name), false); }, () -> actionBar(client, "message.waydot.no_nearest"));
    }

    /**
     * Creates a waypoint at the player's current block with the star icon, a fixed colour, the
     * next default name and the dimension's registry id as a string, then confirms it by name.
     */
    private static void createQuick(class_310 client) {
        class_2338 pos = client.field_1724.method_24515();
        Waypoint waypoint = new Waypoint(WaydotClient.WAYPOINTS.nextDefaultName(), WaypointIcon.STAR.id(), 0xFF9B6CFF, pos.method_10263(), pos.method_10264(), pos.method_10260(), client.field_1687.method_27983().method_29177().toString(), true, false, "manual");
        WaydotClient.WAYPOINTS.add(waypoint);
        client.field_1705.method_1758(class_2561.method_43469("message.waydot.created", waypoint.name), false);
    }

    /**
     * Shows a plain translated message without arguments, used for status feedback.
     */
    private static void actionBar(class_310 client, String key) { client.field_1705.method_1758(class_2561.method_43471(key), false); }
}
