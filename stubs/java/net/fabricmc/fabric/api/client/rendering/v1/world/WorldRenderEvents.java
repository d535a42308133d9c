// Stand-in for Fabric API's world render events, for Waydot's launcher; not Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndExtraction> END_EXTRACTION = new Event<>();
    public static final Event<EndMain> END_MAIN = new Event<>();

    private WorldRenderEvents() {
    }

    public interface EndExtraction {
        void endExtraction(WorldExtractionContext context);
    }

    public interface EndMain {
        void endMain(WorldRenderContext context);
    }
}
