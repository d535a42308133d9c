// Stand-in for Minecraft's resource manager (class_3300): the classpath's assets, then resource-pack folders; not the game's code.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Looks files up on disk at each call and lets addPack add packs at any time, unlike the game's
 * resource manager, which is an interface whose packs stay fixed between reloads.
 */
public class class_3300 {
    /** Pack ids and root folders, lowest priority first. */
    private final List<Map.Entry<String, Path>> packs = new ArrayList<>();

    public class_3300() {
        classpathRoots().forEach(root -> addPack("fabric", root));
    }

    /** Adds a resource pack on top of the others. */
    public void addPack(String id, Path root) {
        packs.add(Map.entry(id, root));
    }

    public Set<String> method_14487() {
        Set<String> namespaces = new TreeSet<>();
        for (Path root : packs.stream().map(Map.Entry::getValue).toList()) {
            if (!Files.isDirectory(root.resolve("assets"))) continue;
            try (Stream<Path> list = Files.list(root.resolve("assets"))) {
                list.filter(Files::isDirectory).forEach(folder -> namespaces.add(folder.getFileName().toString().replace("/", "")));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return namespaces;
    }

    public List<class_3298> method_14489(class_2960 id) {
        List<class_3298> found = new ArrayList<>();
        for (Map.Entry<String, Path> pack : packs) {
            Path file = pack.getValue().resolve("assets").resolve(id.method_12836()).resolve(id.method_12832());
            if (Files.isRegularFile(file)) found.add(new class_3298(pack.getKey(), file));
        }
        return found;
    }

    public Optional<class_3298> method_14486(class_2960 id) {
        List<class_3298> found = method_14489(id);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(found.size() - 1));
    }

    /** Every classpath root (folder or jar) that holds an assets folder. */
    static List<Path> classpathRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(class_3300.class.getClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // Opened before.
                    }
                }
                roots.add(Path.of(uri).getParent());
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return roots;
    }
}
