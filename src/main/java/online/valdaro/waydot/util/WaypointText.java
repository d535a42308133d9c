/*
 * Builds display class_2561 values for waypoint names, optionally joined with the tag's
 * displayName. The format string picks the key: "bullet", "prefix", "name_only" or parentheses.
 */
package online.valdaro.waydot.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

import online.valdaro.waydot.config.WaydotConfig;
import online.valdaro.waydot.tag.TagManager;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.waypoint.Waypoint;

@Environment(EnvType.CLIENT)
public final class WaypointText {
    private WaypointText() {}

    public static class_2561 worldName(Waypoint waypoint, TagManager tags, WaydotConfig config) {
        // With showTagsInWorld off, the plain name is shown even when a tag exists.
        if (!config.showTagsInWorld) {
            return class_2561.method_43470(waypoint.name);
        }
        return taggedName(waypoint, tags, config.tagDisplayFormat);
    }

    /**
     * Manager lists always use the parentheses format, whatever the config says.
     */
    public static class_2561 managerName(Waypoint waypoint, TagManager tags) {
        return taggedName(waypoint, tags, "parentheses");
    }

    public static class_2561 taggedName(Waypoint waypoint, TagManager tags, String format) {
        // An unknown or missing tag id gives a null tag, which falls back to the plain name.
        WaypointTag tag = tags.find(waypoint.tagId).orElse(null);
        return taggedName(waypoint.name, tag, format);
    }

    public static class_2561 taggedName(String name, WaypointTag tag, String format) {
        // A null format behaves as parentheses, and so does any unrecognized format through the
        // switch default. Only "name_only" or a missing tag skips the tag.
        String selectedFormat = format == null ? "parentheses" : format;
        if (tag == null || "name_only".equals(selectedFormat)) {
            return class_2561.method_43470(name);
        }
        String key = switch (selectedFormat) {
            case "bullet" -> "waypoint.waydot.name_with_tag.bullet";
            case "prefix" -> "waypoint.waydot.name_with_tag.prefix";
            default -> "waypoint.waydot.name_with_tag.parentheses";
        };
        return class_2561.method_43469(key, name, tag.displayName());
    }
}
