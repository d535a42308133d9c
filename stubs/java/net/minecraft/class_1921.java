// Stand-in for Minecraft's render layer (class_1921); not the game's code.
package net.minecraft;

public class class_1921 {
    final class_2960 texture;
    final boolean throughWalls;

    class_1921(class_2960 texture, boolean throughWalls) {
        this.texture = texture;
        this.throughWalls = throughWalls;
    }
}
