// Stand-in for Minecraft's GUI draw context (class_332): records what a screen draws as lines; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.Locale;

public class class_332 {
    private final List<String> lines;

    public class_332(List<String> lines) {
        this.lines = lines;
    }

    /** Only opaque fills are worth reading (swatches, colour bars); translucent backgrounds are left out. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        if (color >>> 24 == 0xFF) lines.add(String.format("fill [%d,%d %dx%d] #%06X", x1, y1, x2 - x1, y2 - y1, color & 0xFFFFFF));
    }

    public void method_73198(int x, int y, int width, int height, int color) {
        if (color >>> 24 == 0xFF) lines.add(String.format("outline [%d,%d %dx%d] #%06X", x, y, width, height, color & 0xFFFFFF));
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        lines.add(String.format("text [%d,%d] \"%s\" #%06X", x, y, text, color & 0xFFFFFF));
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        method_25303(textRenderer, text.getString(), x, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25303(textRenderer, text.getString(), centerX - textRenderer.method_27525(text) / 2, y, color);
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        lines.add(String.format("tooltip [%d,%d] \"%s\"", x, y, text.getString()));
    }

    public void method_70845(class_2960 texture, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {
        lines.add(String.format(Locale.ROOT, "image [%d,%d %dx%d] %s uv %.3f-%.3f %.3f-%.3f", x1, y1, x2 - x1, y2 - y1, texture, u1, u2, v1, v2));
    }

    /** A widget as the screen's super render draws it. */
    void widget(String description) {
        lines.add(description);
    }
}
