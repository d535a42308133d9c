// Stand-in for the Minecraft client (class_310), driven by Waydot's launcher; not the game's code.
package net.minecraft;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;

public class class_310 implements Executor {
    private static class_310 instance;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_329 field_1705;
    public final class_309 field_1774;
    public final class_327 field_1772 = new class_327();
    public class_239 field_1765;
    /** The launcher's side: the joined save or server, the fixed scaled window and the resource packs. */
    public class_1132 server;
    public class_642 serverEntry;
    public final class_1041 window = new class_1041(854, 480);
    public final class_3300 resources = new class_3300();

    public class_310(Consumer<String> output) {
        instance = this;
        field_1705 = new class_329(output);
        field_1774 = new class_309(output);
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Opens a screen, sized to the window and initialised, or closes the open one with null. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.init(this, window.method_4486(), window.method_4502());
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_642 method_1558() {
        return serverEntry;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Runs every registered reloader over the resource packs. */
    public CompletableFuture<Void> method_1521() {
        try {
            ResourceLoader.get(class_3264.field_14188).reloaders().forEach(reloader -> reloader.method_14491(resources));
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
