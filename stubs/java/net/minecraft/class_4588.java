// Stand-in for Minecraft's vertex consumer (class_4588): every four vertices make one printed quad; not the game's code.
package net.minecraft;

import java.util.Locale;

import org.joml.Matrix4f;

public class class_4588 {
    private final class_1921 layer;
    private final class_4597 consumers;
    private Matrix4f matrix;
    private int vertices;
    private int color;
    private float minU = Float.MAX_VALUE;
    private float maxU = -Float.MAX_VALUE;
    private float minV = Float.MAX_VALUE;
    private float maxV = -Float.MAX_VALUE;

    class_4588(class_1921 layer, class_4597 consumers) {
        this.layer = layer;
        this.consumers = consumers;
    }

    /**
     * The coordinates are dropped, unlike the game, which transforms each position by the matrix.
     */
    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        this.matrix = matrix;
        return this;
    }

    public class_4588 method_39415(int argb) {
        color = argb;
        return this;
    }

    public class_4588 method_22913(float u, float v) {
        minU = Math.min(minU, u);
        maxU = Math.max(maxU, u);
        minV = Math.min(minV, v);
        maxV = Math.max(maxV, v);
        return this;
    }

    public class_4588 method_60803(int light) {
        // Setting light ends a vertex here, and each quad prints only the last colour set.
        if (++vertices % 4 == 0) {
            consumers.print(String.format(Locale.ROOT, "icon %s uv %.3f-%.3f %.3f-%.3f color #%08X %s", layer.texture,
                    minU, maxU, minV, maxV, color, layer.throughWalls ? "through walls" : "normal"), matrix);
            minU = minV = Float.MAX_VALUE;
            maxU = maxV = -Float.MAX_VALUE;
        }
        return this;
    }
}
