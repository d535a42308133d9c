// Stand-in for Fabric API's resource loader, for Waydot's launcher; not Fabric's code.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_4013;

public final class ResourceLoader {
    private static final Map<class_3264, ResourceLoader> LOADERS = new EnumMap<>(class_3264.class);
    private final List<class_4013> reloaders = new ArrayList<>();

    private ResourceLoader() {
    }

    public static ResourceLoader get(class_3264 type) {
        return LOADERS.computeIfAbsent(type, unused -> new ResourceLoader());
    }

    /**
     * The id is dropped here, whereas Fabric API keeps each reloader under its id.
     */
    public void registerReloader(class_2960 id, class_4013 reloader) {
        reloaders.add(reloader);
    }

    public List<class_4013> reloaders() {
        return reloaders;
    }
}
