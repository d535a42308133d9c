// Stand-in for Minecraft's text (class_2561), for Waydot's launcher and tests; not the game's code.
package net.minecraft;

public interface class_2561 {
    /** The text as shown: translation keys resolved through the language files, arguments filled in. */
    String getString();

    class_5250 method_27661();

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    static class_5250 method_43470(String literal) {
        return new class_5250(literal, null, null);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }
}
