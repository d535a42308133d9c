/*
 * Derives per-world storage keys and readable export labels from the client. When method_1576 is
 * non-null, the key hashes the normalized path from method_27050. Otherwise the key hashes the
 * server's field_3761 address, normalized. Keys carry a "singleplayer_" or "multiplayer_" prefix,
 * so the two kinds never collide, and a hash keeps raw paths and addresses out of folder names.
 */
package online.valdaro.waydot.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_642;

import online.valdaro.waydot.Waydot;

@Environment(EnvType.CLIENT)
public final class WorldKeyUtil {
    private WorldKeyUtil() {}

    public static Optional<String> current(class_310 client) {
        // No key exists until both field_1687 and field_1724 are set.
        if (client.field_1687 == null || client.field_1724 == null) {
            return Optional.empty();
        }
        if (client.method_1576() != null) {
            // Making the path absolute and normalized gives the same key for equivalent spellings
            // of one folder.
            String path = client.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize().toString();
            return Optional.of("singleplayer_" + hash(path));
        }
        class_642 server = client.method_1558();
        // A server with no address, or a blank one, gives no key instead of a shared fallback.
        if (server == null || server.field_3761 == null || server.field_3761.isBlank()) {
            return Optional.empty();
        }
        return Optional.of("multiplayer_" + hash(normalizeAddress(server.field_3761)));
    }

    /** Returns a readable label identifying the current client world context. */
    public static String exportLabel(class_310 client) {
        // The label uses method_150's name when it is present. Otherwise it uses the last element
        // of the method_27050 path, or "world" when that path has none.
        if (client.method_1576() != null) {
            String levelName = client.method_1576().method_27728().method_150();
            if (levelName == null || levelName.isBlank()) {
                Path root = client.method_1576().method_27050(class_5218.field_24188).toAbsolutePath().normalize();
                levelName = root.getFileName() == null ? "world" : root.getFileName().toString();
            }
            return "singleplayer-" + levelName;
        }
        class_642 server = client.method_1558();
        if (server == null) {
            return "unknown";
        }
        // The field_3752 name is preferred, with field_3761 as the fallback and "server" when both
        // are blank.
        String name = server.field_3752 == null || server.field_3752.isBlank() ? server.field_3761 : server.field_3752;
        return "multiplayer-" + (name == null || name.isBlank() ? "server" : name);
    }

    /**
     * Lower-cases and trims the address, then appends ":25565" when it has no port. For example,
     * "Host" becomes "host:25565" and "[::1]" becomes "[::1]:25565". "host:1234" and an
     * unbracketed "::1" both contain a colon and are left alone, so one server gives one key with
     * or without the explicit port.
     */
    private static String normalizeAddress(String address) {
        String normalized = address.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized += ":25565";
        } else if (!normalized.startsWith("[") && normalized.chars().filter(ch -> ch == ':').count() == 0) {
            normalized += ":25565";
        }
        return normalized;
    }

    private static String hash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            // Only the first 12 of the 32 SHA-256 bytes are kept, giving 24 hex characters.
            return HexFormat.of().formatHex(digest, 0, 12);
        } catch (Exception exception) {
            Waydot.LOGGER.error("Could not create a storage key", exception);
            // Fallback: String.hashCode printed as unsigned hex. The key stays deterministic, but
            // it is shorter and collides more easily.
            return Integer.toUnsignedString(input.hashCode(), 16);
        }
    }
}
