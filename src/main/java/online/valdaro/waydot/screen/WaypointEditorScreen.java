/*
 * Provides the screen for creating a new waypoint or editing a stored one. Initialisation lays out
 * every widget relative to a centred panel and then fills the fields from one of three sources: a
 * saved draft, the player's current position, or the waypoint being edited. Change listeners on
 * the text fields call updateValidation, which colours bad fields and turns the submit button on
 * or off. The icon grid is paged, and both it and the colour palette are hit-tested by hand, using
 * the same geometry in the click handler and in the render pass. Creating a tag first stores the
 * field values in a Draft, so initialisation can restore them when this screen is shown again.
 */
package online.valdaro.waydot.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.icon.WaypointIconRegistry;
import online.valdaro.waydot.screen.widget.IconRenderer;
import online.valdaro.waydot.tag.WaypointTag;
import online.valdaro.waydot.util.CoordinateUtil;
import online.valdaro.waydot.util.WaypointText;
import online.valdaro.waydot.waypoint.Waypoint;
import online.valdaro.waydot.waypoint.WaypointIcon;

/**
 * Creates and edits one waypoint draft, including source, icon, color, and tag controls.
 */
@Environment(EnvType.CLIENT)
public final class WaypointEditorScreen extends class_437 {
    /**
     * Eight swatch colours stored without an alpha byte; rendering ORs in 0xFF000000, and
     * selectedColor is compared against these entries to mark the active swatch.
     */
    private static final int[] PALETTE = {
            0x9B6CFF, 0x4EA3FF, 0x42D392, 0xF2C94C,
            0xF2994A, 0xEB5757, 0xE76BF3, 0xF2F2F2
    };
    /**
     * Each icon cell is 26 pixels square, and a 24-pixel icon drawn at a 1-pixel offset sits
     * centred inside it.
     */
    private static final int ICON_CELL_SIZE = 26;
    private static final int ICON_DRAW_SIZE = 24;
    private static final int ICON_DRAW_OFFSET = 1;
    private static final int ICON_COLUMNS = 10;
    /**
     * Two rows of ten, so each page of the grid holds 20 icons.
     */
    private static final int ICONS_PER_PAGE = ICON_COLUMNS * 2;

    private final class_437 parent;
    /**
     * Null when a new waypoint is being created; otherwise the stored instance, which is passed to
     * update on submit and used to pick the title and button labels.
     */
    private final Waypoint editing;
    private class_342 name;
    private class_342 x;
    private class_342 y;
    private class_342 z;
    private class_342 dimension;
    private class_342 hex;
    private class_342 iconSearch;
    private class_5676<PositionSource> source;
    private class_5676<Boolean> visible;
    private class_5676<String> tag;
    private class_4185 submit;
    private class_4185 previousIcons;
    private class_4185 nextIcons;
    /**
     * Holds the id of the chosen icon, defaulting to the home icon. A click on a grid cell
     * replaces it without refreshing the grid.
     */
    private String selectedIconId = WaypointIcon.HOME.id();
    /**
     * Icons that match the current search query, rebuilt by refreshIcons; the grid, the click
     * handler and the page bounds all read from this list.
     */
    private List<WaypointIconRegistry.IconChoice> filteredIcons = List.of();
    /**
     * Zero-based page into filteredIcons. It is clamped by refreshIcons and changeIconPage to
     * 0..maximumIconPage().
     */
    private int iconPage;
    /**
     * Holds a colour as 0xRRGGBB with no alpha. A swatch click or a valid hex entry sets it.
     */
    private int selectedColor = PALETTE[0];
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int iconX;
    private int iconY;
    private int colorX;
    private int colorY;
    /**
     * An empty text means the live preview is shown. Any other text, such as the missing-target
     * error, is drawn in red in its place.
     */
    private class_2561 feedback = class_2561.method_43473();
    /**
     * Null means no tag. The "none" choice in the tag button maps to null here.
     */
    private String selectedTagId;
    /**
     * Stays null until createTag captures the form. After that, each initialisation restores the
     * fields from it and not from the source waypoint.
     */
    private Draft draft;

    /**
     * The title key depends only on whether an existing waypoint was passed in.
     */
    private WaypointEditorScreen(class_437 parent, Waypoint editing) {
        super(class_2561.method_43471(editing == null ? "screen.waydot.editor.add" : "screen.waydot.editor.edit"));
        this.parent = parent;
        this.editing = editing;
    }

    /**
     * Creates an editor for a new waypoint.
     *
     * @param parent screen to return to when the editor closes
     * @return waypoint editor screen
     */
    public static WaypointEditorScreen create(class_437 parent) {
        return new WaypointEditorScreen(parent, null);
    }

    /**
     * Creates an editor for an existing waypoint.
     *
     * @param parent screen to return to when the editor closes
     * @param waypoint stored waypoint instance to update
     * @return waypoint editor screen
     */
    public static WaypointEditorScreen edit(class_437 parent, Waypoint waypoint) {
        return new WaypointEditorScreen(parent, waypoint);
    }

    @Override
    protected void method_25426() {
        // The panel is capped at 480x306 and shrinks on small windows. For a 400x300 window, the
        // width is min(480, 388) = 388 at panelX 6, and the height is min(306, 290) = 290 at
        // panelY 5.
        panelWidth = Math.min(480, field_22789 - 12);
        panelHeight = Math.min(306, field_22790 - 10);
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;
        int left = panelX + 12;
        int contentWidth = panelWidth - 24;
        int top = panelY + 27;

        name = field(left, top, contentWidth, class_2561.method_43471("field.waydot.name"), 64);
        name.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.name")));
        // Three coordinate fields share the row with 4-pixel gaps. With contentWidth 456, split is
        // (456 - 8) / 3 = 149, so x starts at left, y at left+153 and z at left+306.
        int split = (contentWidth - 8) / 3;
        x = field(left, top + 24, split, class_2561.method_43471("field.waydot.x"), 12);
        y = field(left + split + 4, top + 24, split, class_2561.method_43471("field.waydot.y"), 12);
        z = field(left + (split + 4) * 2, top + 24, split, class_2561.method_43471("field.waydot.z"), 12);
        x.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.coordinate")));
        y.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.coordinate")));
        z.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.coordinate")));

        dimension = field(left, top + 48, contentWidth - 28, class_2561.method_43471("field.waydot.dimension"), 128);
        dimension.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.dimension")));
        // This 24-pixel button sits right of the dimension field, which was narrowed by 28 pixels
        // to leave room for it.
        method_37063(class_4185.method_46430(class_2561.method_43471("action.waydot.cycle_dimension_short"), button -> cycleDimension())
                .method_46434(left + contentWidth - 24, top + 48, 24, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.cycle_dimension")))
                .method_46431());

        int half = (contentWidth - 4) / 2;
        // Choosing a source fills the coordinate and dimension fields straight away through
        // applySource. The button starts on CURRENT.
        source = class_5676.method_32606(PositionSource::label, PositionSource.CURRENT)
                .method_32624(PositionSource.values())
                .method_32617(left, top + 72, half, 20,
                        class_2561.method_43471("field.waydot.position_source"), (button, value) -> applySource(value));
        method_37063(source);
        source.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.position_source")));
        visible = class_5676.method_32614(true)
                .method_35723(left + half + 4, top + 72, half, 20,
                        class_2561.method_43471("field.waydot.visible"));
        method_37063(visible);
        visible.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.visible")));

        // The tag choices are built once per initialisation. A "none" sentinel comes first,
        // followed by every known tag id, so a tag created in the tag screen shows up after this
        // screen initialises again.
        List<String> tagChoices = new ArrayList<>();
        tagChoices.add("none");
        WaydotClient.TAGS.all().forEach(waypointTag -> tagChoices.add(waypointTag.id));
        tag = class_5676.method_32606(this::tagLabel, "none")
                .method_32620(tagChoices)
                .method_32617(left, top + 96, contentWidth - 90, 20, class_2561.method_43471("field.waydot.tag"),
                        (button, value) -> selectedTagId = "none".equals(value) ? null : value);
        method_37063(tag);
        tag.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.tag")));
        class_4185 createTag = method_37063(class_4185.method_46430(
                class_2561.method_43471("action.waydot.create_tag_short"), button -> createTag())
                .method_46434(left + contentWidth - 86, top + 96, 86, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.create_tag")))
                .method_46431());
        // Tag creation is offered only when the tag store reports that it can be written.
        createTag.field_22763 = WaydotClient.TAGS.isWritable();

        // The grid is centred in the content area. With contentWidth 456 and a grid 260 pixels
        // wide, iconX is left + 98; if the content is narrower than the grid, the offset stays at
        // 0.
        iconX = left + Math.max(0, (contentWidth - (ICON_COLUMNS * ICON_CELL_SIZE)) / 2);
        iconY = top + 148;
        iconSearch = field(left + 44, top + 123, Math.max(70, contentWidth - 100),
                class_2561.method_43471("field.waydot.icon_search"), 64);
        iconSearch.method_47404(class_2561.method_43471("field.waydot.icon_search"));
        iconSearch.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.icon_search")));
        // Each edit of the search text sends the grid back to page 0. The selected icon is not
        // forced into view here.
        iconSearch.method_1863(value -> refreshIcons(true, false));
        previousIcons = method_37063(class_4185.method_46430(
                class_2561.method_43471("action.waydot.previous_short"), button -> changeIconPage(-1))
                .method_46434(left + contentWidth - 52, top + 123, 24, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.previous_icons")))
                .method_46431());
        nextIcons = method_37063(class_4185.method_46430(
                class_2561.method_43471("action.waydot.next_short"), button -> changeIconPage(1))
                .method_46434(left + contentWidth - 24, top + 123, 24, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.next_icons")))
                .method_46431());
        colorX = left;
        colorY = top + 210;
        // The hex field starts 176 pixels right of the palette, past the eight swatches and the
        // small preview strip at colorX+168. A length of 9 fits "#RRGGBB" with room to spare.
        hex = field(left + 176, colorY - 2, Math.max(88, contentWidth - 176), class_2561.method_43471("field.waydot.hex"), 9);
        hex.method_47400(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.hex")));
        // A valid hex value updates selectedColor at once. An invalid one leaves the previous
        // colour in place and only marks the field red through updateValidation.
        hex.method_1863(value -> {
            Integer parsed = parseColor(value);
            if (parsed != null) {
                selectedColor = parsed;
            }
            updateValidation();
        });

        // The two footer buttons are right-aligned 25 pixels above the bottom of the panel.
        int bottomY = panelY + panelHeight - 25;
        submit = class_4185.method_46430(class_2561.method_43471(editing == null ? "action.waydot.create" : "action.waydot.save"), button -> submit())
                .method_46434(panelX + panelWidth - 178, bottomY, 80, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.confirm_editor")))
                .method_46431();
        method_37063(submit);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(panelX + panelWidth - 92, bottomY, 80, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tooltip.waydot.cancel_editor")))
                .method_46431());

        // The draft branch comes first, so a return from the tag screen keeps whatever the user
        // had typed, even while editing an existing waypoint. A tag id that is no longer known
        // falls back to "none".
        if (draft != null) {
            name.method_1852(draft.name());
            x.method_1852(draft.x());
            y.method_1852(draft.y());
            z.method_1852(draft.z());
            dimension.method_1852(draft.dimension());
            source.method_32605(draft.source());
            visible.method_32605(draft.visible());
            selectedIconId = draft.iconId();
            selectedColor = draft.color();
            hex.method_1852(String.format("#%06X", selectedColor));
            selectedTagId = WaydotClient.TAGS.contains(draft.tagId()) ? draft.tagId() : null;
            tag.method_32605(selectedTagId == null ? "none" : selectedTagId);
        } else if (editing == null) {
            // A new waypoint starts from the player's current block position and dimension. If
            // there is no world or player, the coordinate fields stay empty and submit stays
            // disabled.
            applySource(PositionSource.CURRENT);
            name.method_1852("");
            hex.method_1852(String.format("#%06X", selectedColor));
            selectedTagId = null;
        } else {
            name.method_1852(editing.name);
            x.method_1852(Integer.toString(editing.x));
            y.method_1852(Integer.toString(editing.y));
            z.method_1852(Integer.toString(editing.z));
            dimension.method_1852(editing.dimension);
            selectedIconId = editing.icon;
            // The alpha byte of the stored colour is masked off so it can match PALETTE entries
            // and format as six hex digits. For example, 0xFF9B6CFF becomes 0x9B6CFF, which
            // selects the first swatch.
            selectedColor = editing.color & 0x00FFFFFF;
            hex.method_1852(String.format("#%06X", selectedColor));
            visible.method_32605(editing.visible);
            // An existing waypoint opens on MANUAL, so its stored coordinates are not overwritten
            // by the player's position.
            source.method_32605(PositionSource.MANUAL);
            selectedTagId = WaydotClient.TAGS.contains(editing.tagId) ? editing.tagId : null;
            tag.method_32605(selectedTagId == null ? "none" : selectedTagId);
        }
        // These listeners are attached only after the values have been filled in, so filling does
        // not trigger validation once per field; a single updateValidation call at the end covers
        // them all.
        name.method_1863(value -> updateValidation());
        x.method_1863(value -> updateValidation());
        y.method_1863(value -> updateValidation());
        z.method_1863(value -> updateValidation());
        dimension.method_1863(value -> updateValidation());
        // Here the page is not reset; it is moved so the selected icon (possibly a missing one) is
        // visible when the screen opens.
        refreshIcons(false, true);
        method_48265(name);
        updateValidation();
    }

    /**
     * Creates a 20-pixel-high text field whose placeholder reuses the label text, applies the
     * length cap, and registers the field as a child of the screen.
     */
    private class_342 field(int fieldX, int fieldY, int fieldWidth, class_2561 placeholder, int maxLength) {
        class_342 widget = new class_342(field_22793, fieldX, fieldY, fieldWidth, 20, placeholder);
        widget.method_1880(maxLength);
        widget.method_47404(placeholder);
        return method_37063(widget);
    }

    /**
     * Fills x, y, z and dimension from the chosen source and clears the feedback. It does nothing
     * without a client, player and world. MANUAL leaves the fields exactly as they are.
     */
    private void applySource(PositionSource value) {
        if (field_22787 == null || field_22787.field_1724 == null || field_22787.field_1687 == null) {
            return;
        }
        class_2338 target;
        // TARGET needs the crosshair to rest on a block. In any other case, an error is placed in
        // feedback and the button is set back to MANUAL, so it does not claim a source that was
        // never applied.
        if (value == PositionSource.TARGET) {
            if (!(field_22787.field_1765 instanceof class_3965 hit)
                    || hit.method_17783() != class_239.class_240.field_1332) {
                feedback = class_2561.method_43471("error.waydot.no_target_block");
                source.method_32605(PositionSource.MANUAL);
                return;
            }
            target = hit.method_17777();
        } else if (value == PositionSource.CURRENT) {
            target = field_22787.field_1724.method_24515();
        } else {
            return;
        }
        x.method_1852(Integer.toString(target.method_10263()));
        y.method_1852(Integer.toString(target.method_10264()));
        z.method_1852(Integer.toString(target.method_10260()));
        // The dimension always comes from the world the player is in, whichever source supplied
        // the coordinates.
        dimension.method_1852(field_22787.field_1687.method_27983().method_29177().toString());
        feedback = class_2561.method_43473();
    }

    /**
     * Steps the dimension field through a list without duplicates, holding the current world first
     * and then the dimension of each stored waypoint, in first-seen order.
     */
    private void cycleDimension() {
        Set<String> values = new LinkedHashSet<>();
        if (field_22787 != null && field_22787.field_1687 != null) {
            values.add(field_22787.field_1687.method_27983().method_29177().toString());
        }
        WaydotClient.WAYPOINTS.all().stream().map(waypoint -> waypoint.dimension).forEach(values::add);
        if (values.isEmpty()) {
            return;
        }
        List<String> ordered = List.copyOf(values);
        // Text that is not in the list gives an index of -1, so (−1 + 1) % n selects the first
        // entry. The last entry wraps back to the first entry as well.
        int index = ordered.indexOf(dimension.method_1882().trim());
        dimension.method_1852(ordered.get((index + 1) % ordered.size()));
    }

    /**
     * Turns a tag id into its button label. The sentinel, and any id the tag store cannot find,
     * both show the "none" label.
     */
    private class_2561 tagLabel(String id) {
        if ("none".equals(id)) {
            return class_2561.method_43471("tag.waydot.none");
        }
        return WaydotClient.TAGS.find(id).map(WaypointTag::displayName).orElse(class_2561.method_43471("tag.waydot.none"));
    }

    /**
     * Rebuilds filteredIcons from the registry using the trimmed, lower-case search query, then
     * fixes the page and the state of the paging buttons. The null check on iconSearch covers
     * calls made before that field exists.
     */
    private void refreshIcons(boolean resetPage, boolean keepSelectedVisible) {
        String query = iconSearch == null ? "" : iconSearch.method_1882().trim().toLowerCase(Locale.ROOT);
        boolean includeAddon = WaydotClient.CONFIG.get().showResourcePackIcons;
        List<WaypointIconRegistry.IconChoice> choices = new ArrayList<>(
                WaydotClient.ICONS.choices(includeAddon));
        WaypointIconRegistry.IconChoice selected = WaydotClient.ICONS.choice(
                selectedIconId, includeAddon, WaydotClient.CONFIG.get().missingIconBehavior);
        // When the selected icon cannot be resolved, it is placed at the front of the choices so
        // it still appears in the grid and remains selectable.
        if (selected.missing() && choices.stream().noneMatch(choice -> choice.id().equals(selected.id()))) {
            choices.add(0, selected);
        }
        filteredIcons = choices.stream().filter(choice -> iconMatches(choice, query)).toList();
        if (resetPage) {
            iconPage = 0;
        }
        // Searches filteredIcons for the selected id and moves to its page. For example, index 23
        // gives page 23 / 20 = 1. If the icon was filtered out, the page is left unchanged.
        if (keepSelectedVisible) {
            for (int index = 0; index < filteredIcons.size(); index++) {
                if (filteredIcons.get(index).id().equals(selectedIconId)) {
                    iconPage = index / ICONS_PER_PAGE;
                    break;
                }
            }
        }
        // Clamping keeps the page in range after the list shrinks. The paging buttons are disabled
        // at either end.
        iconPage = Math.max(0, Math.min(iconPage, maximumIconPage()));
        if (previousIcons != null) {
            previousIcons.field_22763 = iconPage > 0;
        }
        if (nextIcons != null) {
            nextIcons.field_22763 = iconPage < maximumIconPage();
        }
    }

    /**
     * The query is expected to be lower-case already. A match on the id, the label or the source
     * label is enough, and an empty query matches everything.
     */
    private boolean iconMatches(WaypointIconRegistry.IconChoice choice, String query) {
        if (query.isEmpty()) {
            return true;
        }
        return choice.id().toLowerCase(Locale.ROOT).contains(query)
                || choice.definition().label().getString().toLowerCase(Locale.ROOT).contains(query)
                || choice.definition().sourceLabel().getString().toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * For an empty list, (0 − 1) / 20 truncates to 0, so page 0 stays valid. With 40 icons the
     * last page is 1, and with 41 it is 2.
     */
    private int maximumIconPage() {
        return Math.max(0, (filteredIcons.size() - 1) / ICONS_PER_PAGE);
    }

    /**
     * Moves by delta within the page bounds, so repeated clicks at either end have no effect. It
     * then refreshes the enabled state of both paging buttons.
     */
    private void changeIconPage(int delta) {
        iconPage = Math.max(0, Math.min(maximumIconPage(), iconPage + delta));
        if (previousIcons != null) {
            previousIcons.field_22763 = iconPage > 0;
        }
        if (nextIcons != null) {
            nextIcons.field_22763 = iconPage < maximumIconPage();
        }
    }

    /**
     * Returns a view of the current page. Both indices are capped at the list size, so with 25
     * icons, page 1 yields entries 20..24, and a page past the end yields an empty list.
     */
    private List<WaypointIconRegistry.IconChoice> iconsOnPage() {
        int start = Math.min(filteredIcons.size(), iconPage * ICONS_PER_PAGE);
        return filteredIcons.subList(start, Math.min(filteredIcons.size(), start + ICONS_PER_PAGE));
    }

    /**
     * Captures every field before this screen is replaced, because the widgets are rebuilt when it
     * initialises again. The callback only changes the draft's tag, and the next initialisation
     * applies it.
     */
    private void createTag() {
        draft = new Draft(name.method_1882(), x.method_1882(), y.method_1882(), z.method_1882(), dimension.method_1882(),
                source.method_32603(), visible.method_32603(), selectedIconId, selectedColor, selectedTagId);
        field_22787.method_1507(TagEditScreen.create(this, created -> draft = draft.withTag(created.id)));
    }

    /**
     * Recomputes the validity of each field, paints invalid text red and valid text light grey,
     * and enables submit only when all six fields pass. It returns until initialisation has
     * created the submit button, because the hex listener is attached before it.
     */
    private void updateValidation() {
        if (submit == null) {
            return;
        }
        // The 64-character limit repeats the field's own length cap and is checked against the
        // trimmed name.
        boolean validName = !name.method_1882().trim().isEmpty() && name.method_1882().trim().length() <= 64;
        boolean validX = CoordinateUtil.parseCoordinate(x.method_1882(), false) != null;
        // Only the y coordinate is parsed with the flag set to true; x and z pass false.
        boolean validY = CoordinateUtil.parseCoordinate(y.method_1882(), true) != null;
        boolean validZ = CoordinateUtil.parseCoordinate(z.method_1882(), false) != null;
        boolean validDimension = CoordinateUtil.isDimension(dimension.method_1882());
        boolean validHex = parseColor(hex.method_1882()) != null;
        name.method_1868(validName ? 0xFFE0E0E0 : 0xFFFF7777);
        x.method_1868(validX ? 0xFFE0E0E0 : 0xFFFF7777);
        y.method_1868(validY ? 0xFFE0E0E0 : 0xFFFF7777);
        z.method_1868(validZ ? 0xFFE0E0E0 : 0xFFFF7777);
        dimension.method_1868(validDimension ? 0xFFE0E0E0 : 0xFFFF7777);
        hex.method_1868(validHex ? 0xFFE0E0E0 : 0xFFFF7777);
        submit.field_22763 = validName && validX && validY && validZ && validDimension && validHex;
    }

    /**
     * Accepts exactly six hex digits, with or without a leading '#', after trimming. For example,
     * "#4ea3ff" gives 0x4EA3FF, while "#FFF" and "12345G" both give null. The regex ensures
     * parseInt cannot overflow.
     */
    private Integer parseColor(String raw) {
        try {
            String value = raw.trim();
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            if (!value.matches("[0-9A-Fa-f]{6}")) {
                return null;
            }
            return Integer.parseInt(value, 16);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Builds a new Waypoint from the field values and either adds it or replaces the edited one,
     * then closes the screen.
     */
    private void submit() {
        // Validation is run again because this method can be reached by the Enter key as well as
        // the button.
        updateValidation();
        if (!submit.field_22763 || field_22787 == null) {
            return;
        }
        Waypoint next = new Waypoint(
                name.method_1882().trim(),
                selectedIconId,
                selectedColor,
                CoordinateUtil.parseCoordinate(x.method_1882(), false),
                CoordinateUtil.parseCoordinate(y.method_1882(), true),
                CoordinateUtil.parseCoordinate(z.method_1882(), false),
                dimension.method_1882().trim(),
                visible.method_32603(),
                false,
                "manual");
        // The tag and the marker style are set after construction. The marker style is copied from
        // the edited waypoint so that editing does not reset it.
        next.tagId = selectedTagId;
        if (editing != null) {
            next.markerStyle = editing.markerStyle;
        }
        if (editing == null) {
            WaydotClient.WAYPOINTS.add(next);
            if (field_22787.field_1724 != null) {
                field_22787.field_1705.method_1758(class_2561.method_43469("message.waydot.created", next.name), false);
            }
        } else {
            WaydotClient.WAYPOINTS.update(editing, next);
            if (field_22787.field_1724 != null) {
                // The update message names the waypoint by its previous name, read from editing
                // and not from next.
                field_22787.field_1705.method_1758(class_2561.method_43469("message.waydot.updated", editing.name), false);
            }
        }
        method_25419();
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Codes 257 and 335 are the GLFW main Enter and keypad Enter keys. They submit only while
        // the button is enabled; every other key goes to the normal handling.
        if ((input.comp_4795() == 257 || input.comp_4795() == 335) && submit.field_22763) {
            submit();
            return true;
        }
        return super.method_25404(input);
    }

    /**
     * Icon cells are tested first and palette swatches second, and anything else falls through to
     * the widgets. The cell geometry matches the render pass exactly, so a click lands on the
     * drawn icon.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        List<WaypointIconRegistry.IconChoice> visibleIcons = iconsOnPage();
        for (int index = 0; index < visibleIcons.size(); index++) {
            WaypointIconRegistry.IconChoice choice = visibleIcons.get(index);
            int column = index % ICON_COLUMNS;
            int row = index / ICON_COLUMNS;
            int x = iconRowX(row, visibleIcons.size()) + column * ICON_CELL_SIZE;
            int y = iconY + row * ICON_CELL_SIZE;
            if (mouseX >= x && mouseX < x + ICON_CELL_SIZE && mouseY >= y && mouseY < y + ICON_CELL_SIZE) {
                selectedIconId = choice.id();
                return true;
            }
        }
        // The swatches are 18 pixels wide at a 21-pixel stride, which leaves 3-pixel gaps that
        // select nothing.
        for (int index = 0; index < PALETTE.length; index++) {
            int x = colorX + index * 21;
            if (mouseX >= x && mouseX < x + 18 && mouseY >= colorY && mouseY < colorY + 18) {
                selectedColor = PALETTE[index];
                // Writing the hex text triggers the hex listener, which parses the same colour
                // back and re-runs validation, so a previously invalid hex field turns valid.
                hex.method_1852(String.format("#%06X", selectedColor));
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    /**
     * Draws the waypoint fields, icon grid, color palette, and live preview.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The drawing order matters: panel, icon grid, palette and preview come first, the widgets
        // are drawn over them by the superclass call, and the icon tooltip is drawn last so that
        // it appears above everything.
        method_52752(context);
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xEE17131F);
        context.method_73198(panelX, panelY, panelWidth, panelHeight, 0xFF7654C4);
        context.method_27534(field_22793, field_22785, field_22789 / 2, panelY + 9, 0xFFF2ECFF);

        context.method_27535(field_22793, class_2561.method_43471("field.waydot.icon"), panelX + 12, iconY - 20, 0xFFCFC4E8);
        List<WaypointIconRegistry.IconChoice> visibleIcons = iconsOnPage();
        WaypointIconRegistry.IconChoice hoveredIcon = null;
        // The hovered icon is recorded during drawing, so its tooltip can be shown after the
        // widgets have been drawn.
        for (int index = 0; index < visibleIcons.size(); index++) {
            WaypointIconRegistry.IconChoice choice = visibleIcons.get(index);
            int row = index / ICON_COLUMNS;
            int x = iconRowX(row, visibleIcons.size()) + (index % ICON_COLUMNS) * ICON_CELL_SIZE;
            int y = iconY + row * ICON_CELL_SIZE;
            // The selected cell receives a filled background behind the icon. A missing icon is
            // additionally marked in red in the lower-right corner of its cell.
            if (choice.id().equals(selectedIconId)) {
                context.method_25294(x, y, x + ICON_CELL_SIZE, y + ICON_CELL_SIZE, 0xFF7654C4);
            }
            IconRenderer.draw(context, choice.definition(), x + ICON_DRAW_OFFSET, y + ICON_DRAW_OFFSET, ICON_DRAW_SIZE);
            if (choice.missing()) {
                context.method_27535(field_22793, class_2561.method_43471("icon.waydot.missing_short"), x + 19, y + 17, 0xFFFF7777);
            }
            if (mouseX >= x && mouseX < x + ICON_CELL_SIZE && mouseY >= y && mouseY < y + ICON_CELL_SIZE) {
                hoveredIcon = choice;
            }
        }
        // The no-match message shows only when the filter leaves nothing. A page beyond the end
        // cannot occur because of clamping.
        if (filteredIcons.isEmpty()) {
            context.method_27535(field_22793, class_2561.method_43471("empty.waydot.no_icon_matches"),
                    iconX, iconY + 20, 0xFFBFB5D1);
        }

        context.method_27535(field_22793, class_2561.method_43471("field.waydot.color"), colorX, colorY - 11, 0xFFCFC4E8);
        // Each swatch is drawn fully opaque. A white outline one pixel larger surrounds the swatch
        // whose colour equals selectedColor, so a custom hex colour outlines none of them.
        for (int index = 0; index < PALETTE.length; index++) {
            int x = colorX + index * 21;
            context.method_25294(x, colorY, x + 18, colorY + 18, 0xFF000000 | PALETTE[index]);
            if (selectedColor == PALETTE[index]) {
                context.method_73198(x - 1, colorY - 1, 20, 20, 0xFFFFFFFF);
            }
        }
        // This narrow strip between the swatches and the hex field shows selectedColor, including
        // colours that are not in the palette.
        context.method_25294(colorX + 168, colorY, colorX + 172, colorY + 18, 0xFF000000 | selectedColor);

        String previewName = name.method_1882().trim().isEmpty()
                ? class_2561.method_43471("waypoint.waydot.preview_name").getString() : name.method_1882().trim();
        // Feedback text takes precedence over the preview. The preview uses a placeholder name
        // while the name is blank, and takes the tag's colour when the tag has one.
        if (feedback.getString().isEmpty()) {
            WaypointTag previewTag = WaydotClient.TAGS.find(selectedTagId).orElse(null);
            class_2561 preview = WaypointText.taggedName(previewName, previewTag, WaydotClient.CONFIG.get().tagDisplayFormat);
            int previewColor = previewTag == null || previewTag.color == null ? 0xFFCFC4E8 : previewTag.color;
            context.method_27535(field_22793, class_2561.method_43469("format.waydot.preview", preview), colorX, colorY + 26,
                    previewColor);
        } else {
            context.method_27535(field_22793, feedback, colorX, colorY + 26, 0xFFFF7777);
        }
        super.method_25394(context, mouseX, mouseY, delta);
        if (hoveredIcon != null) {
            context.method_51438(field_22793, hoveredIcon.missing()
                    ? class_2561.method_43469("tooltip.waydot.icon_missing", hoveredIcon.id(), hoveredIcon.definition().label())
                    : class_2561.method_43469("tooltip.waydot.icon_source",
                    hoveredIcon.definition().label(), hoveredIcon.definition().sourceLabel()), mouseX, mouseY);
        }
    }

    /**
     * Centres a partly filled row. With 13 icons on the page, row 1 holds 3, so it starts (10 − 3)
     * × 26 / 2 = 91 pixels right of iconX, while full rows start at iconX.
     */
    private int iconRowX(int row, int visibleCount) {
        int iconsInRow = Math.min(ICON_COLUMNS, Math.max(0, visibleCount - row * ICON_COLUMNS));
        return iconX + ((ICON_COLUMNS - iconsInRow) * ICON_CELL_SIZE / 2);
    }

    /**
     * Closing returns to the parent screen without saving. Cancel, a successful submit and a close
     * request all end up here.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return true;
    }

    /**
     * Selects where the editor takes coordinates from. Each label is a translation key built from
     * the id.
     */
    @Environment(EnvType.CLIENT)
    private enum PositionSource {
        CURRENT("current"),
        TARGET("target"),
        MANUAL("manual");

        private final String id;

        PositionSource(String id) {
            this.id = id;
        }

        class_2561 label() {
            return class_2561.method_43471("position_source.waydot." + id);
        }
    }

    /**
     * Holds the raw field text and the selections taken while the tag screen is open. The
     * coordinates stay unparsed strings, so invalid input is restored exactly as it was typed.
     */
    @Environment(EnvType.CLIENT)
    private record Draft(
            String name,
            String x,
            String y,
            String z,
            String dimension,
            PositionSource source,
            boolean visible,
            String iconId,
            int color,
            String tagId
    ) {
        /**
         * Returns a copy that differs only in the tag id. The draft is immutable, so the
         * tag-screen callback replaces the draft instead of changing it.
         */
        Draft withTag(String newTagId) {
            return new Draft(name, x, y, z, dimension, source, visible, iconId, color, newTagId);
        }
    }
}
