// Stand-in for Minecraft's resource (class_3298): one pack's copy of a file; not the game's code.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_3298 {
    private final String packId;
    private final Path file;

    class_3298(String packId, Path file) {
        this.packId = packId;
        this.file = file;
    }

    public String method_14480() {
        return packId;
    }

    public InputStream method_14482() throws IOException {
        return Files.newInputStream(file);
    }

    public BufferedReader method_43039() throws IOException {
        return Files.newBufferedReader(file, StandardCharsets.UTF_8);
    }
}
