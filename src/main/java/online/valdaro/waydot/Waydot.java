/*
 * Holds the mod's shared identifier string and logger, and id builds class_2960 values namespaced
 * under that identifier for callers across the mod.
 */
package online.valdaro.waydot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class Waydot {
    public static final String MOD_ID = "waydot";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Waydot() {}

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }
}
