/*
 * Parses coordinate text into bounded ints and checks dimension text with class_2960.method_12829.
 */
package online.valdaro.waydot.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class CoordinateUtil {
    public static final int HORIZONTAL_LIMIT = 30_000_000;
    public static final int VERTICAL_LIMIT = 20_000_000;

    private CoordinateUtil() {}

    public static Integer parseCoordinate(String value, boolean vertical) {
        try {
            // Parsing as a long lets values beyond int range fail the limit test instead of
            // overflowing. Null, non-numeric and out-of-range text all give null; for example, "
            // 20000001 " is accepted horizontally but not vertically.
            long parsed = Long.parseLong(value.trim());
            int limit = vertical ? VERTICAL_LIMIT : HORIZONTAL_LIMIT;
            return parsed >= -limit && parsed <= limit ? Integer.valueOf((int) parsed) : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public static boolean isDimension(String value) {
        return value != null && class_2960.method_12829(value.trim()) != null;
    }
}
