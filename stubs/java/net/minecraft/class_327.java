// Stand-in for Minecraft's text renderer (class_327), six pixels a character; not the game's code.
package net.minecraft;

import org.joml.Matrix4f;

public class class_327 {
    public int method_27525(class_2561 text) {
        return text.getString().length() * 6;
    }

    public String method_27523(String text, int width) {
        return text.length() * 6 <= width ? text : text.substring(0, Math.max(0, width / 6));
    }

    /** Draws text in the world: the launcher prints it. */
    public void method_27522(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                             class_4597 consumers, class_6415 layer, int background, int light) {
        consumers.print(String.format("text \"%s\" line %.0f color #%08X background #%08X %s", text.getString(), y, color, background,
                layer == class_6415.field_33994 ? "through walls" : "normal"), matrix);
    }

    public enum class_6415 {
        /** Hidden behind blocks. */
        field_33993,
        /** Seen through walls. */
        field_33994
    }
}
