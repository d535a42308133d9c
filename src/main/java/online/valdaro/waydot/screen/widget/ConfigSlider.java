/*
 * Adds two optional callbacks to a class_357 subclass. Whenever method_25346 runs, the label
 * function turns the current value field_22753 into the widget text through method_25355. Whenever
 * method_25344 runs, the consumer receives that same value.
 */
package online.valdaro.waydot.screen.widget;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_357;

@Environment(EnvType.CLIENT)
public final class ConfigSlider extends class_357 {
    private final DoubleFunction<class_2561> label;
    private final DoubleConsumer changed;

    public ConfigSlider(final int x, final int y, final int width, final double value, final DoubleFunction<class_2561> label, final DoubleConsumer changed) {
        // The height is fixed at 20 and the text starts as the result of
        // class_2561.method_43473(). The method_25346 call at the end of the constructor replaces
        // that text.
        super(x, y, width, 20, class_2561.method_43473(), value);
        this.label = label;
        this.changed = changed;
        // This runs after both fields are assigned, so the label function is already available
        // when the text is first computed from the starting value.
        this.method_25346();
    }

    @Override
    protected void method_25346() {
        // A null label leaves the text that was last set, which is the constructor's initial text
        // if none was ever computed.
        if (this.label != null) {
            this.method_25355(this.label.apply(this.field_22753));
        }
    }

    @Override
    protected void method_25344() {
        // A null consumer turns value changes into a no-op.
        if (this.changed != null) {
            this.changed.accept(this.field_22753);
        }
    }
}
