// Stand-in for Minecraft's render layer factories (class_12249); not the game's code.
package net.minecraft;

public final class class_12249 {
    private class_12249() {
    }

    public static class_1921 method_76022(class_2960 texture) {
        return new class_1921(texture, false);
    }

    public static class_1921 method_76028(class_2960 texture) {
        return new class_1921(texture, true);
    }
}
