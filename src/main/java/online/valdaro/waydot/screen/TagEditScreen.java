/*
 * Presents a centered panel for creating a new waypoint tag or renaming and recoloring an existing
 * one, with a name box, a hex color box, eight clickable color swatches, a preview line and save
 * and cancel buttons. Init lays out the panel, creates the widgets and hooks every text change to
 * validateFields. validateFields recolors the boxes, enables submit and picks the feedback line.
 * saveTag revalidates, writes through WaydotClient.TAGS, hands the result to the callback and
 * returns to the parent. A null editing tag selects create mode for the title, button label and
 * default color.
 */
package online.valdaro.waydot.screen;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.tag.WaypointTag;

@Environment(EnvType.CLIENT)
public final class TagEditScreen extends class_437 {
    /**
     * Colors are 0xRRGGBB with no alpha bits, so drawing ORs in 0xFF000000, and a parsed color box
     * value can be compared to them directly to mark the selected swatch.
     */
    private static final int[] PALETTE = {
            0x9B6CFF, 0x4EA3FF, 0x42D392, 0xF2C94C,
            0xF2994A, 0xEB5757, 0xE76BF3, 0xF2F2F2
    };
    /**
     * Widget y offsets below are relative to panelY and fit inside this height; the buttons sit at
     * +139 and are 20 tall, so they end at +159.
     */
    private static final int PANEL_HEIGHT = 168;

    private final class_437 parent;
    /**
     * Null in create mode; otherwise the tag that update changes and that is handed back on
     * success.
     */
    private final WaypointTag editing;
    private final Consumer<WaypointTag> saved;
    private class_342 name;
    private class_342 color;
    private class_4185 submit;
    /**
     * Empty text means there is no error; render checks whether its string is empty to choose
     * between the preview and the error line.
     */
    private class_2561 feedback = class_2561.method_43473();
    /**
     * The panel and palette positions are computed in init and shared by click handling and
     * rendering, so the swatch hit test matches the drawn cells.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int paletteX;
    private int paletteY;

    private TagEditScreen(class_437 parent, WaypointTag editing, Consumer<WaypointTag> saved) {
        super(class_2561.method_43471(editing == null ? "screen.waydot.tag_editor.create" : "screen.waydot.tag_editor.edit"));
        this.parent = parent;
        this.editing = editing;
        this.saved = saved;
    }

    public static TagEditScreen create(class_437 parent, Consumer<WaypointTag> saved) {
        return new TagEditScreen(parent, null, saved);
    }

    public static TagEditScreen edit(class_437 parent, WaypointTag editing, Consumer<WaypointTag> saved) {
        return new TagEditScreen(parent, editing, saved);
    }

    @Override
    protected void method_25426() {
        // Capped at 360 but shrinks to leave at least 10 pixels on each side; a 300 wide window
        // gives width 280 and panelX 10.
        panelWidth = Math.min(360, field_22789 - 20);
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - PANEL_HEIGHT) / 2;
        int left = panelX + 12;
        int fieldWidth = panelWidth - 24;
        paletteX = left;
        paletteY = panelY + 82;

        name = new class_342(field_22793, left, panelY + 34, fieldWidth, 20, class_2561.method_43471("field.waydot.tag_name"));
        name.method_47404(class_2561.method_43471("field.waydot.tag_name"));
        name.method_1880(WaypointTag.MAX_NAME_LENGTH);
        name.method_1852(editing == null ? "" : editing.displayNameString());
        name.method_1863(value -> validateFields());
        method_37063(name);

        // Starts 176 pixels right of the palette, past eight 21 pixel cells (168) and the 4 pixel
        // preview strip; its width never drops below 88.
        color = new class_342(field_22793, left + 176, paletteY - 2, Math.max(88, fieldWidth - 176), 20,
                class_2561.method_43471("field.waydot.tag_color_optional"));
        color.method_47404(class_2561.method_43471("field.waydot.tag_color_optional"));
        // Seven characters fit a '#' and six hex digits.
        color.method_1880(7);
        // A new tag starts with the first swatch color; an edited tag without a color leaves the
        // box blank, which saves as no color.
        if (editing == null) {
            color.method_1852(String.format("#%06X", PALETTE[0]));
        } else if (editing.color != null) {
            // Masking drops the alpha byte so six digits are formatted, e.g. 0xFF42D392 becomes
            // "#42D392".
            color.method_1852(String.format("#%06X", editing.color & 0xFFFFFF));
        }
        color.method_1863(value -> validateFields());
        method_37063(color);

        submit = class_4185.method_46430(class_2561.method_43471(editing == null ? "action.waydot.create_tag" : "action.waydot.save"),
                        button -> saveTag())
                .method_46434(panelX + panelWidth - 178, panelY + 139, 80, 20)
                .method_46431();
        method_37063(submit);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(panelX + panelWidth - 92, panelY + 139, 80, 20)
                .method_46431());
        method_48265(name);
        // Runs once after every widget exists so the submit state and feedback match the initial
        // text.
        validateFields();
    }

    private void validateFields() {
        // Returns early until the submit button exists, since the rest reads and sets it.
        if (submit == null) {
            return;
        }
        String cleanName = name.method_1882().trim();
        boolean nameValid = !cleanName.isEmpty() && cleanName.length() <= WaypointTag.MAX_NAME_LENGTH;
        // Checked only for an otherwise valid name, passing the edited tag's id, or null when
        // creating, to nameExists.
        boolean duplicate = nameValid
                && WaydotClient.TAGS.nameExists(cleanName, editing == null ? null : editing.id);
        // A blank color box counts as valid and means the tag has no color.
        boolean colorValid = color.method_1882().isBlank() || parseColor(color.method_1882()) != null;
        name.method_1868(nameValid && !duplicate ? 0xFFE0E0E0 : 0xFFFF7777);
        color.method_1868(colorValid ? 0xFFE0E0E0 : 0xFFFF7777);
        boolean writable = WaydotClient.TAGS.isWritable();
        submit.field_22763 = writable && nameValid && !duplicate && colorValid;
        // The read-only message wins over the duplicate message; an empty name or a bad color
        // shows only through the red text color.
        feedback = !writable
                ? class_2561.method_43471("error.waydot.tags_read_only")
                : duplicate
                ? class_2561.method_43471("error.waydot.tag_duplicate_name")
                : class_2561.method_43473();
    }

    private void saveTag() {
        // Revalidates at click time so the save uses the current text and store state, not the
        // last listener run.
        validateFields();
        if (!submit.field_22763) {
            return;
        }
        Integer parsedColor = color.method_1882().isBlank() ? null : parseColor(color.method_1882());
        WaypointTag result;
        if (editing == null) {
            result = WaydotClient.TAGS.create(name.method_1882().trim(), parsedColor);
        } else {
            // update reports success as a boolean; on true the edited object itself is the result,
            // on false null leads to the failure message.
            result = WaydotClient.TAGS.update(editing, name.method_1882().trim(), parsedColor) ? editing : null;
        }

        if (result == null) {
            // The screen stays open; the next text change replaces this message.
            feedback = class_2561.method_43471("error.waydot.tag_save_failed");
            return;
        }
        if (saved != null) {
            saved.accept(result);
        }
        method_25419();
    }

    /**
     * After trimming, accepts an optional leading '#' and exactly six hex digits: " #f2c94c "
     * gives 0xF2C94C, "#FFF" gives null; six digits never exceed 0xFFFFFF.
     */
    private Integer parseColor(String value) {
        try {
            String clean = value.trim();
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            if (!clean.matches("[0-9A-Fa-f]{6}")) {
                return null;
            }
            return Integer.parseInt(clean, 16);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // Mirrors render: cells are 18 pixels wide at a 21 pixel step, so index 3 covers
        // paletteX+63 up to paletteX+81; clicks in the gaps fall through to super.
        for (int index = 0; index < PALETTE.length; index++) {
            int cellX = paletteX + index * 21;
            if (mouseX >= cellX && mouseX < cellX + 18 && mouseY >= paletteY && mouseY < paletteY + 18) {
                // Setting the text fires the color box listener, so validation reruns; returning
                // true consumes the click.
                color.method_1852(String.format("#%06X", PALETTE[index]));
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + PANEL_HEIGHT, 0xEE17131F);
        context.method_73198(panelX, panelY, panelWidth, PANEL_HEIGHT, 0xFF7654C4);
        context.method_27534(field_22793, field_22785, field_22789 / 2, panelY + 11, 0xFFF2ECFF);

        // Invalid text parses to null, so no swatch is outlined and the preview uses the default
        // text color.
        Integer selectedColor = color.method_1882().isBlank() ? null : parseColor(color.method_1882());
        context.method_27535(field_22793, class_2561.method_43471("field.waydot.color"),
                paletteX, paletteY - 11, 0xFFCFC4E8);
        for (int index = 0; index < PALETTE.length; index++) {
            int cellX = paletteX + index * 21;
            context.method_25294(cellX, paletteY, cellX + 18, paletteY + 18, 0xFF000000 | PALETTE[index]);
            // Comparing an Integer with an int unboxes it, so this compares values, not
            // references.
            if (selectedColor != null && selectedColor == PALETTE[index]) {
                context.method_73198(cellX - 1, paletteY - 1, 20, 20, 0xFFFFFFFF);
            }
        }
        if (selectedColor != null) {
            // A 4 pixel strip right after the last cell shows the current color even when it is
            // not a palette entry.
            context.method_25294(paletteX + 168, paletteY, paletteX + 172, paletteY + 18, 0xFF000000 | selectedColor);
        }
        String previewName = name.method_1882().trim().isEmpty()
                ? class_2561.method_43471("tag.waydot.preview_name").getString()
                : name.method_1882().trim();
        if (feedback.getString().isEmpty()) {
            int previewColor = selectedColor == null ? 0xFFCFC4E8 : 0xFF000000 | selectedColor;
            context.method_27535(field_22793, class_2561.method_43469("format.waydot.preview", previewName),
                    paletteX, paletteY + 27, previewColor);
        } else {
            context.method_27535(field_22793, feedback, paletteX, paletteY + 27, 0xFFFF7777);
        }
        // Drawn last so the widgets appear over the panel background.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Returns to the parent without calling the saved callback.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }
}
