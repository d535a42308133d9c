// Stand-in for Minecraft's clickable widget (class_339); not the game's code.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    /**
     * Position and size are fixed here, unlike the game's widget, whose setters can move and
     * resize it.
     */
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected class_2561 message;
    protected class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Ignores the active flag, unlike the game's widget, which also requires it.
     */
    boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    void onClick(double mouseX, double mouseY) {
    }

    boolean keyPressed(int key) {
        return false;
    }

    void charTyped(char character) {
    }

    /** One line for the launcher: kind, bounds, label and state. */
    String describe() {
        return String.format("%s [%d,%d %dx%d] \"%s\"%s", kind(), x, y, width, height, message.getString(), field_22763 ? "" : " inactive");
    }

    abstract String kind();
}
