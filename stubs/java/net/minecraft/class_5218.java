// Stand-in for Minecraft's save path kinds (class_5218); not the game's code.
package net.minecraft;

public final class class_5218 {
    /** The save's root folder. */
    public static final class_5218 field_24188 = new class_5218(".");
    final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }
}
