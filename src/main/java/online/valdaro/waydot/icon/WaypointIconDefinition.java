/*
 * Describes one selectable waypoint icon: a texture, the UV rectangle to sample from it, a label
 * key with a fallback, and where the icon came from. Built-in icons either take one cell of the
 * shared atlas or use a whole standalone texture, while resource-pack icons always use a whole
 * texture. label falls back to fallbackLabel when no translation exists, and sourceLabel names the
 * resource pack through friendlyPackName. renderScale draws resource-pack icons smaller than
 * built-in ones.
 */
package online.valdaro.waydot.icon;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.screen.widget.IconRenderer;
import online.valdaro.waydot.waypoint.WaypointIcon;

@Environment(EnvType.CLIENT)
public record WaypointIconDefinition(String id,
                                     class_2960 texture,
                                     float u1,
                                     float u2,
                                     float v1,
                                     float v2,
                                     String translationKey,
                                     String fallbackLabel,
                                     boolean builtIn,
                                     String sourcePackId,
                                     int sourceSize) {
    /**
     * Each UV edge is the cell's pixel edge divided by the atlas size; with hypothetical values
     * atlasX 32, cell 16 and width 128, u1 is 0.25 and u2 is 0.375.
     */
    public static WaypointIconDefinition builtIn(WaypointIcon icon) {
        return new WaypointIconDefinition(icon.id(), IconRenderer.ATLAS,
                icon.atlasX() / (float) IconRenderer.ATLAS_WIDTH,
                (icon.atlasX() + WaypointIcon.ATLAS_CELL_SIZE) / (float) IconRenderer.ATLAS_WIDTH,
                icon.atlasY() / (float) IconRenderer.ATLAS_HEIGHT,
                (icon.atlasY() + WaypointIcon.ATLAS_CELL_SIZE) / (float) IconRenderer.ATLAS_HEIGHT,
                "waypoint.waydot.icon." + icon.path(), icon.path(), true, Waydot.MOD_ID, WaypointIcon.ATLAS_CELL_SIZE);
    }

    public static WaypointIconDefinition resourcePack(String id,
                                                      class_2960 texture,
                                                      String translationKey,
                                                      String fallbackLabel,
                                                      String sourcePackId,
                                                      int sourceSize) {
        // Resource-pack icons sample their whole texture, with UVs from 0 to 1, and are marked as
        // not built-in.
        return new WaypointIconDefinition(id, texture, 0.0f, 1.0f, 0.0f, 1.0f,
                translationKey, fallbackLabel, false, sourcePackId, sourceSize);
    }

    public static WaypointIconDefinition builtInStandalone(String id,
                                                           class_2960 texture,
                                                           String translationKey,
                                                           String fallbackLabel) {
        // Standalone built-in textures also span 0 to 1, with a fixed source size of 16.
        return new WaypointIconDefinition(id, texture, 0.0f, 1.0f, 0.0f, 1.0f,
                translationKey, fallbackLabel, true, Waydot.MOD_ID, 16);
    }

    public class_2561 label() {
        class_2561 translated = class_2561.method_43471(translationKey);
        // If the text for translationKey reads back as the key unchanged, it is treated as missing
        // and fallbackLabel is shown instead.
        return translated.getString().equals(translationKey) ? class_2561.method_43470(fallbackLabel) : translated;
    }

    public class_2561 sourceLabel() {
        return builtIn
                ? class_2561.method_43471("icon_source.waydot.built_in")
                : class_2561.method_43469("icon_source.waydot.resource_pack", friendlyPackName());
    }

    public float renderScale() {
        // Resource-pack icons are drawn at 16/24, about 0.667, of the built-in size.
        return builtIn ? 1.0f : 16.0f / 24.0f;
    }

    private class_2561 friendlyPackName() {
        // A null or blank pack id ends up empty and yields the unknown-pack label.
        String value = sourcePackId == null ? "" : sourcePackId.trim();
        if (value.startsWith("file/")) value = value.substring("file/".length());
        // Keeps only the last path segment, whichever separator it uses; for example
        // "file/cool-icons_pack.ZIP" becomes "cool-icons_pack.ZIP", then "cool-icons_pack" once
        // the extension is dropped case-insensitively.
        int separator = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (separator >= 0) value = value.substring(separator + 1);
        if (value.toLowerCase(Locale.ROOT).endsWith(".zip")) value = value.substring(0, value.length() - 4);
        // Dashes and underscores become spaces and runs of whitespace collapse, so
        // "cool-icons_pack" becomes "cool icons pack" and every word after the split is non-empty.
        value = value.replace('-', ' ').replace('_', ' ').trim().replaceAll("\\s+", " ");
        if (value.isEmpty()) return class_2561.method_43471("icon_source.waydot.resource_pack_unknown");
        StringBuilder friendly = new StringBuilder(value.length());
        for (String word : value.split(" ")) {
            if (!friendly.isEmpty()) friendly.append(' ');
            // Capitalizes only the first letter of each word, giving "Cool Icons Pack"; charAt(0)
            // cannot fail because no word is empty.
            friendly.append(Character.toUpperCase(word.charAt(0)));
            friendly.append(word.substring(1));
        }
        return class_2561.method_43470(friendly.toString());
    }
}
