// Stand-in for Fabric API's key binding helper, for Waydot's launcher; not Fabric's code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /** The binding joined the host's list when it was made; the controls screen now offers it. */
    public static class_304 registerKeyBinding(class_304 binding) {
        return binding;
    }
}
