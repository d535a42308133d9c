// Stand-in for Minecraft's camera (class_4184); not the game's code.
package net.minecraft;

import org.joml.Quaternionf;

/**
 * Fixed at construction, unlike the game's camera, which moves each frame.
 */
public class class_4184 {
    private final class_243 position;
    private final Quaternionf rotation;

    public class_4184(class_243 position, Quaternionf rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public class_243 method_71156() {
        return position;
    }

    public Quaternionf method_23767() {
        return rotation;
    }
}
