// Stand-in for Minecraft's keyboard (class_309): clipboard writes are printed; not the game's code.
package net.minecraft;

import java.util.function.Consumer;

public class class_309 {
    private final Consumer<String> output;

    public class_309(Consumer<String> output) {
        this.output = output;
    }

    public void method_1455(String text) {
        output.accept("[clipboard] " + text);
    }
}
