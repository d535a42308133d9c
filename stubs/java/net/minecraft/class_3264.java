// Stand-in for Minecraft's resource types (class_3264); not the game's code.
package net.minecraft;

public enum class_3264 {
    /** Client resources, from resource packs. */
    field_14188
}
