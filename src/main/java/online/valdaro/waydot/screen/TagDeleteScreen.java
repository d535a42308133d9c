/*
 * Offers two ways to delete a tag: strip it from its waypoints, or delete every waypoint carrying
 * it. Both first take a safety backup when any waypoint has the tag, and stop with an error line
 * if that backup fails. Otherwise the tag is removed from WaydotClient.TAGS and, only if that
 * removal succeeds, the waypoints are updated. The screen then returns to its parent.
 */
package online.valdaro.waydot.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.tag.WaypointTag;

@Environment(EnvType.CLIENT)
public final class TagDeleteScreen extends class_437 {
    private final class_437 parent;
    private final WaypointTag tag;
    private class_2561 feedback = class_2561.method_43473();

    public TagDeleteScreen(class_437 parent, WaypointTag tag) {
        // The title embeds the tag's display name once, at construction.
        super(class_2561.method_43469("confirm.waydot.delete_tag.title", tag.displayName()));
        this.parent = parent;
        this.tag = tag;
    }

    @Override
    protected void method_25426() {
        int buttonWidth = Math.min(260, field_22789 - 30);
        int left = (field_22789 - buttonWidth) / 2;
        // Three buttons are stacked at a 24 px pitch from height/2-10. Cancel ends at height/2+58,
        // above the feedback line at height/2+66.
        int top = field_22790 / 2 - 10;
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("action.waydot.remove_tag_assignments"), button -> removeAssignments())
                .method_46434(left, top, buttonWidth, 20).method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("action.waydot.delete_tagged_waypoints"), button -> deleteWaypoints())
                .method_46434(left, top + 24, buttonWidth, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> method_25419())
                .method_46434(left, top + 48, buttonWidth, 20).method_46431());
    }

    private void removeAssignments() {
        // If the backup fails, nothing is changed and the screen stays open to show the error.
        if (!backupAffectedWaypoints()) {
            return;
        }
        // Waypoints are touched only if the tag removal reports success, but the screen closes in
        // either case.
        if (WaydotClient.TAGS.remove(tag)) {
            WaydotClient.WAYPOINTS.clearTag(tag.id);
        }
        method_25419();
    }

    private void deleteWaypoints() {
        if (!backupAffectedWaypoints()) {
            return;
        }
        if (WaydotClient.TAGS.remove(tag)) {
            WaydotClient.WAYPOINTS.removeByTag(tag.id);
        }
        method_25419();
    }

    private boolean backupAffectedWaypoints() {
        // With no tagged waypoints there is nothing to protect, so no backup is created.
        if (WaydotClient.WAYPOINTS.countByTag(tag.id) == 0) {
            return true;
        }
        boolean created = WaydotClient.BACKUPS.createSafetyBackup(WaydotClient.WAYPOINTS, "before-tag-delete",
                WaydotClient.CONFIG.get());
        if (!created) {
            feedback = class_2561.method_43471("error.waydot.tag_delete_backup_failed");
        }
        return created;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_52752(context);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 52, -856833);
        // The affected count is re-read every frame, so it follows changes made while the screen
        // is open.
        context.method_27534(field_22793, class_2561.method_43469("confirm.waydot.delete_tag.count",
                WaydotClient.WAYPOINTS.countByTag(tag.id)), field_22789 / 2, field_22790 / 2 - 34, -3160856);
        context.method_27534(field_22793, class_2561.method_43471("confirm.waydot.delete_tag.safe_hint"),
                field_22789 / 2, field_22790 / 2 - 20, -4213295);
        if (!feedback.getString().isEmpty()) {
            context.method_27534(field_22793, feedback, field_22789 / 2, field_22790 / 2 + 66, -34953);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }
}
