// Stand-in for Minecraft's confirm screen (class_410); not the game's code.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    private final Consumer<Boolean> callback;
    private final class_2561 message;
    private final class_2561 yes;
    private final class_2561 no;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message) {
        this(callback, title, message, class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no"));
    }

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yes, class_2561 no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(yes, button -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(no, button -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFFFF);
        // Draws the message as one line, unlike the game's confirm screen, which wraps it over
        // several lines.
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
