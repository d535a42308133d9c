/*
 * Holds one tag's fields, filled either by Gson through the no-argument constructor or by the
 * explicit constructors. repairAndValidate normalises the fields in place and rejects unusable
 * ones. displayName shows translated text only while the name still equals the translation key of
 * the tag's preset.
 */
package online.valdaro.waydot.tag;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class WaypointTag {
    /**
     * The same limit caps both the trimmed name and the preset key.
     */
    public static final int MAX_NAME_LENGTH = 32;

    public String id;
    public String name;
    public Integer color;
    public int sortOrder;
    public String preset;

    public WaypointTag() {
    }

    public WaypointTag(final String id, final String name, final Integer color, final int sortOrder, final String preset) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.sortOrder = sortOrder;
        this.preset = preset;
    }

    public static WaypointTag custom(final String name, final Integer color, final int sortOrder) {
        return new WaypointTag(UUID.randomUUID().toString(), name, color, sortOrder, null);
    }

    /**
     * All fields are immutable values, so copying them field by field fully separates the copy's
     * state.
     */
    public WaypointTag copy() {
        return new WaypointTag(this.id, this.name, this.color, this.sortOrder, this.preset);
    }

    public boolean repairAndValidate() {
        if (!validId(this.id) || this.name == null) return false;
        this.name = this.name.trim();
        // On failure, the name has already been trimmed in place.
        if (this.name.isEmpty() || this.name.length() > MAX_NAME_LENGTH) return false;
        // Colors are always stored fully opaque
        if (this.color != null) this.color = 0xFF00_0000 | this.color & 0x00FF_FFFF;
        this.sortOrder = Math.max(0, this.sortOrder);
        if (this.preset != null) {
            this.preset = this.preset.trim();
            // An unusable preset key is dropped rather than rejecting the whole tag, so the tag
            // falls back to showing its literal name.
            if (this.preset.isEmpty() || this.preset.length() > MAX_NAME_LENGTH) this.preset = null;
        }
        return true;
    }

    public class_2561 displayName() {
        // For example, preset mining with the name tag.waydot.preset.mining becomes a translatable
        // text. Once renamed, the same tag shows its literal name.
        final String presetTranslationKey = this.preset == null ? null : "tag.waydot.preset." + this.preset;
        if (presetTranslationKey != null && presetTranslationKey.equals(this.name)) {
            return class_2561.method_43471(presetTranslationKey);
        }
        return class_2561.method_43470(this.name);
    }

    public String displayNameString() {
        return this.displayName().getString();
    }

    private static boolean validId(final String value) {
        // A valid id is a UUID string or any string that class_2960.method_12829 accepts, which is
        // the path preset ids such as waydot:base take. Either way, it must be non-blank and at
        // most 128 characters long.
        if (value == null || value.isBlank() || value.length() > 128) return false;
        try {
            UUID.fromString(value);
        } catch (final RuntimeException ignored) {
            return class_2960.method_12829(value) != null;
        }
        return true;
    }
}
