// Stand-in for Minecraft's reloader run on every resource reload (class_4013); not the game's code.
package net.minecraft;

public interface class_4013 {
    void method_14491(class_3300 manager);
}
