/*
 * Computes squared 3D distances and formats a distance as a class_2561 in blocks or kilometers.
 */
package online.valdaro.waydot.util;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public final class DistanceUtil {
    private DistanceUtil() {}

    public static double squared(double x, double y, double z, double otherX, double otherY, double otherZ) {
        double dx = x - otherX;
        double dy = y - otherY;
        double dz = z - otherZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public static class_2561 format(double distance, String style) {
        // Distances of 1000 or more use the kilometers key with one decimal, so 1234 gives "1.2",
        // unless style is exactly "blocks". Smaller values are rounded, so 999.6 shows as 1000
        // blocks.
        if (distance >= 1000 && !"blocks".equals(style)) {
            return class_2561.method_43469("distance.waydot.kilometers",
                    String.format(Locale.ROOT, "%.1f", distance / 1000.0));
        }
        return class_2561.method_43469("distance.waydot.blocks", Math.round(distance));
    }
}
