// Stand-in for Minecraft's input utilities (class_3675); not the game's code.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        /** Keyboard keys by key code. */
        field_1668
    }
}
