// Stand-in for Minecraft's text field (class_342); not the game's code.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Keeps no cursor or selection, unlike the game's field, so typing always appends and backspace
 * always removes the last character.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private int color = 0xFFE0E0E0;
    private class_2561 placeholder;
    private Consumer<String> listener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Sets the text, cut to the maximum length, and tells the listener. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (listener != null) listener.accept(this.text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1868(int color) {
        this.color = color;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    void charTyped(char character) {
        // Takes any character, unlike the game's field, which drops characters not allowed in
        // chat.
        if (text.length() < maxLength) method_1852(text + character);
    }

    /** Backspace removes the last character. */
    @Override
    boolean keyPressed(int key) {
        if (key != 259 || text.isEmpty()) return false;
        method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    String describe() {
        String shown = text.isEmpty() && placeholder != null ? "(" + placeholder.getString() + ")" : text;
        return String.format("field [%d,%d %dx%d] \"%s\" #%06X%s", x, y, width, height, shown, color & 0xFFFFFF, field_22763 ? "" : " inactive");
    }

    @Override
    String kind() {
        return "field";
    }
}
