/*
 * Tests WorldKeyUtil.current, which returns an optional key for the world the client is in. The
 * key is empty without a world, hashed from the save folder in singleplayer, or derived from the
 * server address. Each test puts a player and a world on the client before asking.
 */
package online.valdaro.waydot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_1132;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class WorldKeyUtilTest {
    final class_310 client = new class_310(line -> {});

    /**
     * Clears any singleplayer server so the key must come from the server entry; a blank address
     * yields null.
     */
    String server(String address) {
        client.server = null;
        client.serverEntry = new class_642("Server", address);
        return WorldKeyUtil.current(client).orElse(null);
    }

    @Test
    void singleplayerKeysComeFromTheNormalisedSavePath() {
        assertTrue(WorldKeyUtil.current(client).isEmpty(), "no key without a world");
        client.field_1724 = new class_746();
        client.field_1687 = new class_638(class_2960.method_12829("minecraft:overworld"));
        // A path with .. must give the same key as its absolute form, a renamed world keeps its
        // key, and a different folder changes it.
        client.server = new class_1132(Path.of("saves/A/../A"), "A");
        String key = WorldKeyUtil.current(client).orElseThrow();
        assertTrue(key.matches("singleplayer_[0-9a-f]{24}"), key);
        client.server = new class_1132(Path.of("saves/A").toAbsolutePath(), "Renamed");
        assertEquals(key, WorldKeyUtil.current(client).orElseThrow());
        client.server = new class_1132(Path.of("saves/B"), "A");
        assertNotEquals(key, WorldKeyUtil.current(client).orElseThrow());
    }

    @Test
    void serverAddressesAreNormalisedBeforeHashing() {
        client.field_1724 = new class_746();
        client.field_1687 = new class_638(class_2960.method_12829("minecraft:overworld"));
        // Letter case, surrounding spaces and the default port 25565 must not change the key, but
        // another port must.
        assertEquals(server(" Play.Example.com "), server("play.example.com:25565"));
        assertNotEquals(server("play.example.com"), server("play.example.com:25566"));
        assertEquals(server("[::1]"), server("[::1]:25565"));
        // A bare IPv6 address and its bracketed form must give different keys.
        assertNotEquals(server("::1"), server("[::1]"));
        assertEquals(null, server("  "));
    }
}
