// Stand-in for Mod Menu's settings screen factory, for Waydot's launcher; not Mod Menu's code.
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
