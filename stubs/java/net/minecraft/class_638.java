// Stand-in for Minecraft's client world (class_638), for Waydot's launcher; not the game's code.
package net.minecraft;

public class class_638 {
    private final class_5321 key;

    public class_638(class_2960 dimension) {
        this.key = new class_5321(dimension);
    }

    public class_5321 method_27983() {
        return key;
    }
}
