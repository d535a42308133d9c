/*
 * Draws a waypoint icon from a texture region, centred inside a square box of side size and scaled
 * by the icon's renderScale. The WaypointIcon overload converts the icon with
 * WaypointIconDefinition.builtIn and then shares the same drawing path.
 */
package online.valdaro.waydot.screen.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.icon.WaypointIconDefinition;
import online.valdaro.waydot.waypoint.WaypointIcon;

@Environment(EnvType.CLIENT)
public final class IconRenderer {
    public static final class_2960 ATLAS = Waydot.id("textures/gui/waypoint_icons.png");
    public static final int ATLAS_WIDTH = 120;
    public static final int ATLAS_HEIGHT = 96;

    private IconRenderer() {
    }

    public static void draw(final class_332 context, final WaypointIcon icon, final int x, final int y, final int size) {
        draw(context, WaypointIconDefinition.builtIn(icon), x, y, size);
    }

    public static void draw(final class_332 context, final WaypointIconDefinition icon, final int x, final int y, final int size) {
        // Example: size 16 with renderScale 0.75 gives drawSize 12, and the offsets below become
        // (16 - 12) / 2 = 2 on each axis. The max with 1 keeps a tiny scale from rounding the icon
        // away to nothing. A scale above 1 gives a negative offset, so the icon spills out of the
        // box evenly on all sides.
        final int drawSize = Math.max(1, Math.round(size * icon.renderScale()));
        final int drawX = x + (size - drawSize) / 2;
        final int drawY = y + (size - drawSize) / 2;
        // The corners are passed as x1, y1, x2, y2, followed by the U pair and then the V pair.
        context.method_70845(
                icon.texture(), drawX, drawY, drawX + drawSize, drawY + drawSize,
                icon.u1(), icon.u2(), icon.v1(), icon.v2()
        );
    }
}
