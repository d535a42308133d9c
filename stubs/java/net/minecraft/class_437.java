// Stand-in for Minecraft's screen (class_437), driven by Waydot's launcher; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Sizes the screen, drops its widgets and builds them again. */
    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    /** Draws the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        children.forEach(widget -> context.widget(widget.describe() + (widget == focused ? " focused" : "")));
    }

    public void method_52752(class_332 context) {
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37066(class_339 widget) {
        children.remove(widget);
    }

    protected void method_37067() {
        children.clear();
    }

    protected void method_48265(class_339 widget) {
        focused = widget;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    /** The first active widget under the pointer takes the click and the focus. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 widget : List.copyOf(children)) {
            if (widget.field_22763 && widget.isMouseOver(click.comp_4798(), click.comp_4799())) {
                focused = widget;
                widget.onClick(click.comp_4798(), click.comp_4799());
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.keyPressed(input.comp_4795());
    }

    /** A typed character goes to the focused widget. */
    public void charTyped(char character) {
        if (focused != null) focused.charTyped(character);
    }

    public boolean method_25421() {
        return true;
    }
}
