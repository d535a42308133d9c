/*
 * Builds the client's waypoint icon catalogue from the built-in definitions and from per-namespace
 * waypoint_icons.json files supplied by resource packs. On each reload, method_14491 walks the
 * namespaces in sorted order. For each metadata file it validates the file, then each entry's id,
 * texture path, translation key and PNG header and size. It then publishes a fresh unmodifiable
 * map through the volatile resourcePackIcons field. The lookup methods read that map and the
 * built-ins; when pack icons are included, a pack entry with the same id takes precedence over the
 * built-in one. Until a reload has run, the map is empty and only built-ins resolve.
 */
package online.valdaro.waydot.icon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.waypoint.WaypointIcon;

@Environment(EnvType.CLIENT)
public final class WaypointIconRegistry implements class_4013 {
    /**
     * A file is read only when schemaVersion is a number equal to this; a missing, non-numeric or
     * different value rejects the whole file.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Entries past this index in one file are never parsed; loadMetadata counts them as rejected
     * instead.
     */
    private static final int MAX_ENTRIES_PER_FILE = 256;
    /**
     * Used with matches(), so the whole key must fit: lowercase letters, digits, underscore, dot
     * or hyphen, 1 to 160 characters.
     */
    private static final Pattern TRANSLATION_KEY = Pattern.compile("[a-z0-9_.-]{1,160}");
    /**
     * For example textures/waypoint_icons/flags/red.png passes, while textures/icons/red.png or a
     * path ending in .PNG fails.
     */
    private static final Pattern TEXTURE_PATH = Pattern.compile("textures/waypoint_icons/[a-z0-9/._-]+\\.png");
    // Icon drawn for clustered waypoints; it is resolvable but never offered in the picker.
    public static final String CLUSTER_ICON_ID = "waydot:multiple";
    /**
     * Ids here are left out of choices() but still resolve through exact().
     */
    private static final Set<String> PICKER_EXCLUDED_IDS = Set.of(CLUSTER_ICON_ID);
    /**
     * Built once when the class loads; its insertion order is the order built-ins appear in
     * choices().
     */
    private static final Map<String, WaypointIconDefinition> BUILT_INS = createBuiltIns();

    /**
     * Replaced as a whole on each reload and never mutated, so a reader that copies the reference
     * once sees one consistent snapshot.
     */
    private volatile Map<String, WaypointIconDefinition> resourcePackIcons = Map.of();

    /**
     * Registers this instance with the resource loader under the waydot waypoint_icons id, so the
     * loader can call method_14491 when resources reload.
     */
    public void register() {
        ResourceLoader.get(class_3264.field_14188).registerReloader(Waydot.id("waypoint_icons"), this);
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Within one reload, a later file that redefines an id replaces the value but keeps the
        // id's first position, because LinkedHashMap ordering ignores re-insertion.
        Map<String, WaypointIconDefinition> loaded = new LinkedHashMap<>();
        // Sorting makes the load order, and so the order of pack-only choices, independent of how
        // the manager returns namespaces.
        List<String> namespaces = manager.method_14487().stream().sorted().toList();
        for (String namespace : namespaces) {
            loadNamespace(manager, namespace, loaded);
        }
        // The map is built fully before this single volatile write, so concurrent lookups see
        // either the old set or the complete new one.
        resourcePackIcons = Collections.unmodifiableMap(new LinkedHashMap<>(loaded));
        Waydot.LOGGER.info("Loaded {} resource-pack waypoint icons", loaded.size());
    }

    /**
     * Built-ins come first, each swapped for a pack definition with the same id when pack icons
     * are included. Pack-only icons are then appended in load order. Every entry has missing set
     * to false.
     */
    public List<IconChoice> choices(boolean includeResourcePackIcons) {
        List<IconChoice> choices = new ArrayList<>();
        // Read once so both loops use the same snapshot even if a reload publishes a new map
        // mid-call.
        Map<String, WaypointIconDefinition> custom = resourcePackIcons;
        for (WaypointIconDefinition icon : BUILT_INS.values()) {
            if (PICKER_EXCLUDED_IDS.contains(icon.id())) {
                continue;
            }
            WaypointIconDefinition displayed = includeResourcePackIcons
                    ? custom.getOrDefault(icon.id(), icon)
                    : icon;
            choices.add(new IconChoice(icon.id(), displayed, false));
        }
        if (includeResourcePackIcons) {
            custom.values().stream()
                    .filter(icon -> !BUILT_INS.containsKey(icon.id()))
                    .filter(icon -> !PICKER_EXCLUDED_IDS.contains(icon.id()))
                    .forEach(icon -> choices.add(new IconChoice(icon.id(), icon, false)));
        }
        // Returns an immutable copy, so callers cannot change the list.
        return List.copyOf(choices);
    }

    /**
     * Legacy ids are mapped to current ones first. If nothing matches, the result keeps the
     * requested normalized id but carries the fallback definition and missing set to true, so
     * callers can tell the two apart.
     */
    public IconChoice choice(String requestedId, boolean includeResourcePackIcons, String missingBehavior) {
        String normalized = normalize(requestedId);
        WaypointIconDefinition exact = exact(normalized, includeResourcePackIcons);
        if (exact != null) {
            return new IconChoice(normalized, exact, false);
        }
        return new IconChoice(normalized, fallback(missingBehavior), true);
    }

    public WaypointIconDefinition resolve(String requestedId, boolean includeResourcePackIcons, String missingBehavior) {
        return choice(requestedId, includeResourcePackIcons, missingBehavior).definition();
    }

    /**
     * Never returns null, because CLUSTER_ICON_ID is always among the built-ins. When pack icons
     * are included, a pack defining that same id replaces the built-in cluster icon.
     */
    public WaypointIconDefinition resolveCluster(boolean includeResourcePackIcons) {
        return exact(CLUSTER_ICON_ID, includeResourcePackIcons);
    }

    public boolean isAvailable(String requestedId, boolean includeResourcePackIcons) {
        return exact(normalize(requestedId), includeResourcePackIcons) != null;
    }

    public int resourcePackIconCount() {
        return resourcePackIcons.size();
    }

    /**
     * Pack definitions shadow built-ins only when includeResourcePackIcons is true; returns null
     * when neither map has the id.
     */
    private WaypointIconDefinition exact(String id, boolean includeResourcePackIcons) {
        if (includeResourcePackIcons) {
            WaypointIconDefinition custom = resourcePackIcons.get(id);
            if (custom != null) {
                return custom;
            }
        }
        return BUILT_INS.get(id);
    }

    /**
     * Only the exact string "warning" selects the warning icon; any other value, including null,
     * selects home, since the equals call is made on the literal.
     */
    private WaypointIconDefinition fallback(String behavior) {
        String id = "warning".equals(behavior) ? WaypointIcon.WARNING.id() : WaypointIcon.HOME.id();
        return BUILT_INS.get(id);
    }

    /**
     * Values that are not legacy ids pass through unchanged.
     */
    private String normalize(String value) {
        WaypointIcon legacy = WaypointIcon.legacyById(value);
        return legacy == null ? value : legacy.id();
    }

    /**
     * A failure while listing the resources skips only this namespace. A failure in one metadata
     * file is logged, and the remaining files still load.
     */
    private void loadNamespace(class_3300 manager, String namespace, Map<String, WaypointIconDefinition> loaded) {
        class_2960 registryId = class_2960.method_60655(namespace, "waypoint_icons.json");
        List<class_3298> resources;
        try {
            resources = manager.method_14489(registryId);
        } catch (RuntimeException exception) {
            Waydot.LOGGER.warn("Could not inspect waypoint icon metadata for namespace {}: {}", namespace, exception.getMessage());
            return;
        }
        for (class_3298 resource : resources) {
            try {
                loadMetadata(manager, namespace, resource, loaded);
            } catch (Exception exception) {
                Waydot.LOGGER.warn("Ignored waypoint icon metadata from resource pack {}: {}",
                        resource.method_14480(), exception.getMessage());
            }
        }
    }

    /**
     * The file-level checks throw before any entry is stored, so a rejected file contributes no
     * icons. Per-entry failures are counted and logged without stopping the loop.
     */
    private void loadMetadata(class_3300 manager,
                              String namespace,
                              class_3298 resource,
                              Map<String, WaypointIconDefinition> loaded) throws IOException {
        JsonElement parsed;
        try (BufferedReader reader = resource.method_43039()) {
            parsed = JsonParser.parseReader(reader);
        }
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("root must be an object");
        }
        JsonObject root = parsed.getAsJsonObject();
        if (!root.has("schemaVersion") || !root.get("schemaVersion").isJsonPrimitive()
                || !root.getAsJsonPrimitive("schemaVersion").isNumber()
                || root.get("schemaVersion").getAsInt() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported schemaVersion");
        }
        if (!root.has("icons") || !root.get("icons").isJsonArray()) {
            throw new IllegalArgumentException("icons must be an array");
        }

        JsonArray icons = root.getAsJsonArray("icons");
        int accepted = 0;
        int rejected = 0;
        // For example, 300 entries give a limit of 256, and the other 44 are added to rejected
        // afterwards.
        int limit = Math.min(icons.size(), MAX_ENTRIES_PER_FILE);
        for (int index = 0; index < limit; index++) {
            try {
                WaypointIconDefinition icon = parseIcon(manager, namespace, resource.method_14480(), icons.get(index));
                // Ids are scoped to their namespace by parseIcon, so a replacement can only come
                // from another file in the same namespace.
                WaypointIconDefinition previous = loaded.put(icon.id(), icon);
                if (previous != null) {
                    Waydot.LOGGER.warn("Resource pack {} replaces an earlier definition of waypoint icon {}",
                            resource.method_14480(), icon.id());
                }
                accepted++;
            } catch (Exception exception) {
                rejected++;
                Waydot.LOGGER.debug("Rejected waypoint icon entry {} from {}: {}",
                        index, resource.method_14480(), exception.getMessage());
            }
        }
        if (icons.size() > MAX_ENTRIES_PER_FILE) {
            rejected += icons.size() - MAX_ENTRIES_PER_FILE;
        }
        if (rejected > 0) {
            Waydot.LOGGER.warn("Ignored {} invalid waypoint icon entries from resource pack {}",
                    rejected, resource.method_14480());
        }
        // An empty icons array loads nothing but triggers neither warning.
        if (accepted == 0 && !icons.isEmpty()) {
            Waydot.LOGGER.warn("No valid waypoint icons were loaded from resource pack {}", resource.method_14480());
        }
    }

    /**
     * Checks are ordered from cheapest to costliest, and the texture is read only after the id,
     * texture name and translation key pass.
     */
    private WaypointIconDefinition parseIcon(class_3300 manager,
                                             String namespace,
                                             String packId,
                                             JsonElement element) throws IOException {
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException("entry must be an object");
        }
        JsonObject object = element.getAsJsonObject();
        String declaredId = requiredString(object, "id", 128);
        // An id without a colon is placed in the file's namespace: in namespace mypack,
        // "flags/red" becomes mypack:flags/red, while "other:red" parses but fails the namespace
        // check below.
        class_2960 iconId = class_2960.method_12829(declaredId.contains(":") ? declaredId : namespace + ":" + declaredId);
        if (iconId == null || !iconId.method_12836().equals(namespace)) {
            throw new IllegalArgumentException("icon id must use the registry namespace");
        }

        // Unlike the id, the texture is not prefixed with the namespace; its parsed namespace must
        // still equal the file's.
        String declaredTexture = requiredString(object, "texture", 256);
        class_2960 texture = class_2960.method_12829(declaredTexture);
        if (texture == null || !texture.method_12836().equals(namespace)
                || !TEXTURE_PATH.matcher(texture.method_12832()).matches()
                || texture.method_12832().contains("..")) {
            throw new IllegalArgumentException("invalid texture identifier");
        }

        String translationKey = optionalString(object, "translationKey", 160);
        if (translationKey == null) {
            // Derived from the id path: namespace mypack with path flags/red gives
            // waypoint.mypack.icon.flags.red. The derived key must still pass the pattern below.
            translationKey = "waypoint." + namespace + ".icon." + iconId.method_12832().replace('/', '.');
        }
        if (!TRANSLATION_KEY.matcher(translationKey).matches()) {
            throw new IllegalArgumentException("invalid translation key");
        }

        int size = validateTexture(manager, texture);
        return WaypointIconDefinition.resourcePack(
                iconId.toString(),
                texture,
                translationKey,
                iconId.method_12832(),
                packId,
                size);
    }

    /**
     * Returns the side length in pixels, which becomes the definition's size.
     */
    private int validateTexture(class_3300 manager, class_2960 texture) throws IOException {
        Optional<class_3298> found = manager.method_14486(texture);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("missing texture " + texture);
        }
        try (BufferedInputStream input = new BufferedInputStream(found.get().method_14482())) {
            // The mark covers more than the 24 header bytes, so reset() can rewind to the start
            // for the full decode.
            input.mark(32);
            byte[] header = input.readNBytes(24);
            if (header.length != 24 || !pngHeader(header)) {
                throw new IllegalArgumentException("texture is not a valid PNG");
            }
            // Width and height are the big-endian fields at offsets 16 and 20 of the IHDR chunk,
            // which directly follows the signature and the 4-byte chunk length.
            int width = readInt(header, 16);
            int height = readInt(header, 20);
            // 24x24 passes; 32x16 and 48x48 are rejected.
            if (width != height || (width != 16 && width != 24 && width != 32)) {
                throw new IllegalArgumentException("texture must be square and 16, 24, or 32 pixels");
            }
            input.reset();
            // A full decode confirms the header against the real image; try-with-resources closes
            // the image after the comparison.
            try (class_1011 image = class_1011.method_4309(input)) {
                if (image.method_4307() != width || image.method_4323() != height) {
                    throw new IllegalArgumentException("texture dimensions changed while decoding");
                }
            }
            return width;
        }
    }

    /**
     * Bytes 0 to 7 must be the standard PNG signature, and bytes 12 to 15 must name IHDR as the
     * first chunk type.
     */
    private boolean pngHeader(byte[] header) {
        byte[] signature = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        for (int index = 0; index < signature.length; index++) {
            if (header[index] != signature[index]) {
                return false;
            }
        }
        return header[12] == 'I' && header[13] == 'H' && header[14] == 'D' && header[15] == 'R';
    }

    /**
     * Each byte is masked with 0xFF to stop sign extension; bytes 00 00 00 20 give 32.
     */
    private int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    private String requiredString(JsonObject object, String key, int maximumLength) {
        String value = optionalString(object, key, maximumLength);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    /**
     * An absent key or JSON null yields null. Any other non-string throws. The value is trimmed
     * before the length check, so " red " is accepted as "red", while a blank string throws
     * instead of counting as absent.
     */
    private String optionalString(JsonObject object, String key, int maximumLength) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        String value = object.get(key).getAsString().trim();
        if (value.isEmpty() || value.length() > maximumLength) {
            throw new IllegalArgumentException("invalid " + key + " length");
        }
        return value;
    }

    private static Map<String, WaypointIconDefinition> createBuiltIns() {
        Map<String, WaypointIconDefinition> icons = new LinkedHashMap<>();
        for (WaypointIcon icon : WaypointIcon.values()) {
            icons.put(icon.id(), WaypointIconDefinition.builtIn(icon));
        }
        // The cluster icon is built in after the regular icons; the picker filters it out.
        icons.put(
                CLUSTER_ICON_ID,
                WaypointIconDefinition.builtInStandalone(
                        CLUSTER_ICON_ID,
                        Waydot.id("textures/waypoint_icons/multiple.png"),
                        "waypoint.waydot.icon.multiple",
                        "multiple waypoints"));
        return Collections.unmodifiableMap(icons);
    }

    /**
     * On a fallback, id is the requested id and can differ from definition's own id.
     */
    @Environment(EnvType.CLIENT)
    public record IconChoice(String id, WaypointIconDefinition definition, boolean missing) {
    }
}
