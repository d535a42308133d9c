// Stand-in for Minecraft's in-game HUD (class_329): action-bar messages are printed; not the game's code.
package net.minecraft;

import java.util.function.Consumer;

public class class_329 {
    private final Consumer<String> output;

    public class_329(Consumer<String> output) {
        this.output = output;
    }

    public void method_1758(class_2561 message, boolean tinted) {
        output.accept("[action bar] " + message.getString());
    }
}
