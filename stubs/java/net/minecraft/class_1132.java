// Stand-in for Minecraft's integrated (singleplayer) server (class_1132); not the game's code.
package net.minecraft;

import java.nio.file.Path;

public class class_1132 {
    private final Path root;
    private final class_5219 properties;

    public class_1132(Path root, String levelName) {
        this.root = root;
        this.properties = new class_5219(levelName);
    }

    public Path method_27050(class_5218 kind) {
        return root.resolve(kind.relativePath);
    }

    public class_5219 method_27728() {
        return properties;
    }
}
