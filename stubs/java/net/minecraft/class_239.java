// Stand-in for Minecraft's hit result (class_239); not the game's code.
package net.minecraft;

public abstract class class_239 {
    public abstract class_240 method_17783();

    public enum class_240 {
        /** Nothing under the crosshair. */
        field_1333,
        /** A block under the crosshair. */
        field_1332
    }
}
