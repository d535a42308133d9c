package online.valdaro.waydot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One game session through the stand-in launcher, in a class loader of its own so that every
 * session starts the mod afresh, playing in its own game folder.
 */
public final class Game implements AutoCloseable {
    /** A widget line of `screen`: kind, x, y, width, height, label, the rest. */
    static final Pattern WIDGET = Pattern.compile("^\\s+(\\w+) \\[(\\d+),(\\d+) (\\d+)x(\\d+)\\] \"(.*?)\"(.*)$", Pattern.MULTILINE);
    public final Path dir;
    private final URLClassLoader loader;
    private final Function<String, String> launcher;

    @SuppressWarnings("unchecked")
    public Game(Path dir) throws Exception {
        this.dir = dir;
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(url(entry));
        loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        launcher = (Function<String, String>) loader.loadClass("launcher.Launcher").getConstructor(Path.class).newInstance(dir);
    }

    private static URL url(String entry) {
        try {
            return Path.of(entry).toUri().toURL();
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /** Runs launcher commands and returns everything they printed. */
    public String run(String... commands) {
        StringBuilder out = new StringBuilder();
        for (String command : commands) out.append(launcher.apply(command));
        return out.toString();
    }

    /** Clicks the middle of the n-th widget (from 0) whose label is exactly this, as drawn on the open screen. */
    public String click(String label, int n) {
        Matcher widget = WIDGET.matcher(run("screen"));
        while (widget.find()) {
            if (widget.group(6).equals(label) && n-- == 0) {
                int x = Integer.parseInt(widget.group(2)) + Integer.parseInt(widget.group(4)) / 2;
                int y = Integer.parseInt(widget.group(3)) + Integer.parseInt(widget.group(5)) / 2;
                return run("click " + x + " " + y);
            }
        }
        throw new AssertionError("No widget \"" + label + "\" on the screen:\n" + run("screen"));
    }

    public String click(String label) {
        return click(label, 0);
    }

    /** Clicks a widget, then types into it. */
    public String type(String label, String text) {
        return click(label) + run("type " + text);
    }

    public String read(String configPath) throws IOException {
        return Files.readString(dir.resolve("config/waydot").resolve(configPath));
    }

    /** The one waypoint file of the joined world. */
    public String waypointFile() throws IOException {
        try (var files = Files.list(dir.resolve("config/waydot/waypoints"))) {
            return Files.readString(files.filter(file -> file.toString().endsWith(".json")).findFirst().orElseThrow());
        }
    }

    /** Whether the joined world has a backup made for this reason, such as "before-import". */
    public boolean hasBackup(String reason) throws IOException {
        try (var files = Files.walk(dir.resolve("config/waydot/backups/automatic"))) {
            return files.anyMatch(file -> file.toString().endsWith("-" + reason + ".json"));
        }
    }

    @Override
    public void close() throws IOException {
        loader.close();
    }
}
