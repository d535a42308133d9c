// The stand-in host's launcher: does the game's part for Waydot (loads the mod from fabric.mod.json, fires the
// loader's and Fabric API's events, feeds a player's input) and prints what the player would see. Not the game's code.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1132;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * One game session. Each command is one line, as in the README; {@link #apply} runs it and returns what it printed.
 */
public final class Launcher implements Function<String, String> {
    private final Path gameDir;
    private final StringBuilder output = new StringBuilder();
    private final class_310 client;
    private final List<ModMenuApi> modMenu = new ArrayList<>();
    private double mouseX = -1;
    private double mouseY = -1;
    private boolean stopped;

    public Launcher(Path gameDir) throws ReflectiveOperationException {
        this.gameDir = gameDir.toAbsolutePath();
        FabricLoader.getInstance().setGameDir(this.gameDir);
        client = new class_310(line -> output.append(line).append('\n'));
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read fabric.mod.json", exception);
        }
        // Each entrypoint here must be a plain class name with a no-argument constructor, and both
        // the client and modmenu lists must exist. Fabric Loader also accepts entries given as
        // objects with an adapter and a value, and treats an absent list as empty.
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) {
            modMenu.add((ModMenuApi) create(name.getAsString()));
        }
        client.method_1521();
        ClientLifecycleEvents.CLIENT_STARTED.listeners().forEach(listener -> listener.onClientStarted(client));
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(Path.of(""));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!launcher.stopped && (line = input.readLine()) != null) {
            if (!line.isBlank() && !line.startsWith("#")) System.out.print(launcher.apply(line));
            System.out.flush();
        }
        if (!launcher.stopped) System.out.print(launcher.apply("quit"));
    }

    @Override
    public String apply(String line) {
        output.setLength(0);
        print("> " + line);
        String[] args = line.trim().split("\\s+");
        try {
            run(args, line.trim());
        } catch (RuntimeException exception) {
            print("error: " + exception);
        }
        return output.toString();
    }

    private void run(String[] args, String line) {
        switch (args[0]) {
            case "world" -> world(args);
            case "pos" -> {
                client.field_1724.x = Double.parseDouble(args[1]);
                client.field_1724.y = Double.parseDouble(args[2]);
                client.field_1724.z = Double.parseDouble(args[3]);
            }
            case "look" -> {
                client.field_1724.yaw = Float.parseFloat(args[1]);
                client.field_1724.pitch = Float.parseFloat(args[2]);
            }
            case "dimension" -> enter(args[1]);
            case "target" -> client.field_1765 = args[1].equals("none")
                    ? new class_3965(class_239.class_240.field_1333, client.field_1724.method_24515())
                    : new class_3965(class_239.class_240.field_1332,
                    new class_2338(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3])));
            case "die" -> client.field_1724.dead = true;
            case "respawn" -> client.field_1724.dead = false;
            case "tick" -> {
                // Only end-of-tick listeners fire here; Fabric API's client also fires
                // START_CLIENT_TICK listeners at the start of each tick.
                for (int tick = 0; tick < (args.length > 1 ? Integer.parseInt(args[1]) : 1); tick++) {
                    ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
                }
            }
            case "bind" -> class_304.ALL.stream().filter(binding -> binding.translationKey.equals(args[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no key binding " + args[1])).boundKey = key(args[2]);
            case "key" -> {
                if (client.field_1755 != null) client.field_1755.method_25404(new class_11908(key(args[1])));
                else class_304.press(key(args[1]));
            }
            case "click" -> {
                mouseX = Double.parseDouble(args[1]);
                mouseY = Double.parseDouble(args[2]);
                screen().method_25402(new class_11909(mouseX, mouseY), false);
            }
            case "scroll" -> {
                mouseX = Double.parseDouble(args[1]);
                mouseY = Double.parseDouble(args[2]);
                screen().method_25401(mouseX, mouseY, 0.0, Double.parseDouble(args[3]));
            }
            case "type" -> line.substring(Math.min(line.length(), 5)).chars().forEach(character -> screen().charTyped((char) character));
            case "screen" -> drawScreen();
            case "frame" -> frame();
            case "pack" -> {
                client.resources.addPack("file/" + Path.of(args[1]).getFileName(), gameDir.resolve(args[1]));
                reload();
            }
            case "reload" -> reload();
            case "modmenu" -> modMenu.forEach(api -> client.method_1507(api.getModConfigScreenFactory().create(client.field_1755)));
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(client));
                stopped = true;
                print("stopped");
            }
            default -> print("unknown command " + args[0]);
        }
    }

    /** world single <save folder> [dimension], world server <address> [name] [dimension], world none. */
    private void world(String[] args) {
        client.field_1755 = null;
        if (args[1].equals("none")) {
            client.server = null;
            client.serverEntry = null;
            client.field_1724 = null;
            client.field_1687 = null;
            worldChanged();
            return;
        }
        boolean single = args[1].equals("single");
        client.server = single ? new class_1132(gameDir.resolve("saves").resolve(args[2]), args[2]) : null;
        client.serverEntry = single ? null : new class_642(args.length > 3 ? args[3] : "Minecraft Server", args[2]);
        if (client.field_1724 == null) client.field_1724 = new class_746();
        int dimensionArg = single ? 3 : 4;
        enter(args.length > dimensionArg ? args[dimensionArg] : "minecraft:overworld");
    }

    private void enter(String dimension) {
        client.field_1687 = new class_638(class_2960.method_12829(dimension));
        worldChanged();
    }

    private void worldChanged() {
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.listeners().forEach(listener -> listener.afterWorldChange(client, client.field_1687));
        print(client.field_1687 == null ? "left the world" : "in " + client.field_1687.method_27983().method_29177());
    }

    private void reload() {
        client.method_1521().join();
        print("resources reloaded");
    }

    private class_437 screen() {
        if (client.field_1755 == null) throw new IllegalStateException("no screen is open");
        return client.field_1755;
    }

    private void drawScreen() {
        if (client.field_1755 == null) {
            print("no screen");
            return;
        }
        List<String> lines = new ArrayList<>();
        client.field_1755.method_25394(new class_332(lines), (int) mouseX, (int) mouseY, 0.0F);
        print("screen " + client.field_1755.getClass().getSimpleName());
        lines.forEach(drawn -> print("  " + drawn));
    }

    /** One world frame from the player's eyes: extraction, then the main pass, printing what is drawn. */
    private void frame() {
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            print("no world");
            return;
        }
        // The eye height is always a standing player's 1.62 here, whereas the game lowers it for a
        // sneaking or swimming player.
        class_243 eyes = new class_243(player.x, player.y + 1.62, player.z);
        float degrees = (float) Math.PI / 180.0F;
        // Camera space looks down -z; yaw 0 faces +z (south) and a positive pitch looks down.
        Quaternionf rotation = new Quaternionf().rotationYXZ((float) Math.PI - player.yaw * degrees, -player.pitch * degrees, 0.0F);
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(rotation).conjugate());
        // The field of view is always 70 degrees here; the game uses the player's setting, which
        // defaults to 70.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
                (float) client.window.method_4486() / client.window.method_4502(), 0.05F, 1000.0F);
        WorldState state = new WorldState();
        WorldExtractionContext extraction = new WorldExtractionContext(state, new class_4184(eyes, rotation), view, projection, client.field_1687);
        WorldRenderEvents.END_EXTRACTION.listeners().forEach(listener -> listener.endExtraction(extraction));
        int before = output.length();
        WorldRenderContext render = new WorldRenderContext(state, new class_4587(), new class_4597(eyes, this::print));
        WorldRenderEvents.END_MAIN.listeners().forEach(listener -> listener.endMain(render));
        if (output.length() == before) print("nothing drawn");
    }

    /** A letter or digit, ENTER, ESCAPE, BACKSPACE, or a key code. */
    private static int key(String name) {
        return switch (name.toUpperCase()) {
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private void print(String line) {
        output.append(line).append('\n');
    }

    /** The world render state, which keeps data by key for one frame. */
    private static final class WorldState implements FabricRenderState {
        private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

        @Override
        public <T> void setData(RenderStateDataKey<T> key, T value) {
            data.put(key, value);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getData(RenderStateDataKey<T> key) {
            return (T) data.get(key);
        }
    }
}
