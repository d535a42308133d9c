// Stand-in for Minecraft's cycling button (class_5676): a click moves to the next value; not the game's code.
package net.minecraft;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * A button that shows "label: value", or only the value, and moves to the next value of the
 * builder's list on each click before calling the callback. Unlike the game, which steps backwards
 * when Shift is held, this stub always moves forward, wrapping from the last value to the first.
 */
public class class_5676<T> extends class_339 {
    private final class_2561 label;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final boolean omitLabel;
    private final class_5679<T> callback;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 label, class_5677<T> builder, class_5679<T> callback) {
        super(x, y, width, height, label);
        this.label = label;
        this.values = builder.values;
        this.valueToText = builder.valueToText;
        this.omitLabel = builder.omitLabel;
        this.callback = callback;
        method_32605(builder.initial);
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText, T initial) {
        return new class_5677<>(valueToText, initial);
    }

    public static class_5677<Boolean> method_32614(boolean initial) {
        return new class_5677<Boolean>(value -> class_2561.method_43471(value ? "options.on" : "options.off"), initial)
                .method_32624(true, false);
    }

    public T method_32603() {
        return value;
    }

    public void method_32605(T value) {
        this.value = value;
        class_2561 text = valueToText.apply(value);
        method_25355(omitLabel ? text : label.method_27661().method_27693(": ").method_10852(text));
    }

    @Override
    void onClick(double mouseX, double mouseY) {
        method_32605(values.get((values.indexOf(value) + 1) % values.size()));
        if (callback != null) callback.onValueChange(this, value);
    }

    @Override
    String kind() {
        return "cycle";
    }

    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private final T initial;
        private List<T> values = List.of();
        private boolean omitLabel;

        private class_5677(Function<T, class_2561> valueToText, T initial) {
            this.valueToText = valueToText;
            this.initial = initial;
        }

        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            return method_32620(Arrays.asList(values));
        }

        public class_5677<T> method_32620(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public class_5677<T> method_32616() {
            omitLabel = true;
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 label, class_5679<T> callback) {
            return new class_5676<>(x, y, width, height, label, this, callback);
        }

        public class_5676<T> method_35723(int x, int y, int width, int height, class_2561 label) {
            return method_32617(x, y, width, height, label, null);
        }
    }
}
