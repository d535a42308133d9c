// Stand-in for Minecraft's vertex consumer provider (class_4597): prints what is drawn in the world; not the game's code.
package net.minecraft;

import java.util.Locale;
import java.util.function.Consumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_4597 {
    private final class_243 camera;
    private final Consumer<String> output;

    public class_4597(class_243 camera, Consumer<String> output) {
        this.camera = camera;
        this.output = output;
    }

    public class_4588 method_73477(class_1921 layer) {
        return new class_4588(layer, this);
    }

    /** One drawn thing, with the world position of its marker anchor and its scale. */
    void print(String what, Matrix4f matrix) {
        Vector3f anchor = matrix.transformPosition(new Vector3f());
        output.accept(String.format(Locale.ROOT, "world %s at %.1f %.1f %.1f scale %.4f", what, anchor.x + camera.field_1352,
                anchor.y + camera.field_1351, anchor.z + camera.field_1350, matrix.getScale(new Vector3f()).x));
    }
}
