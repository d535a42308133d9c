// Stand-in for Minecraft's key binding (class_304): counts presses of its bound key; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    /** Every binding made, as the controls screen lists them. */
    public static final List<class_304> ALL = new ArrayList<>();
    public final String translationKey;
    public int boundKey;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.boundKey = code;
        ALL.add(this);
    }

    /** Consumes one press; false once every press has been taken. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** A key went down while no screen was open. */
    public static void press(int code) {
        ALL.stream().filter(binding -> binding.boundKey == code).forEach(binding -> binding.timesPressed++);
    }

    public static final class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) {
            this.id = id;
        }

        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
