/*
 * Draws waypoint markers in the world in two phases joined by the DATA render-state key. In the
 * extraction phase, waypoints that are visible, in the current dimension and within range are
 * projected to the screen, sized in screen pixels, and given aimed and near flags. Their bounding
 * boxes at four detail levels go to HologramDeclutterer, and the results are stored with a
 * snapshot of the settings as a RenderBatch. The render phase reads that batch back and draws, for
 * each marker, an icon, a name, a distance, a cluster count or a fallback dot, facing the camera.
 * Both callbacks are hooked up only by register.
 */
package online.valdaro.waydot.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.config.WaydotConfig;
import online.valdaro.waydot.icon.WaypointIconDefinition;
import online.valdaro.waydot.util.DistanceUtil;
import online.valdaro.waydot.util.WaypointText;
import online.valdaro.waydot.waypoint.Waypoint;

import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
public final class WaypointRenderer {
    /**
     * Extract writes the batch under this key and render reads it back; a null value means render
     * draws nothing this frame.
     */
    private static final RenderStateDataKey<RenderBatch> DATA = RenderStateDataKey.create(() -> "waydot_markers");
    /**
     * The drawn anchor sits 1.6 above the block's y, while distance is measured to the block
     * centre at y + 0.5, so the two points differ slightly.
     */
    private static final double MARKER_HEIGHT_OFFSET = 1.6;
    /**
     * Reference distance at which scaleForDistance gives a factor of about 1; see the worked
     * numbers at that method.
     */
    private static final double REFERENCE_DISTANCE = 5.0;
    private static final double FULL_SIZE_DISTANCE = 64.0;
    private static final double MINIMUM_DISTANCE_SCALE = 1.0;
    /**
     * Limit on normalized device coordinates. A marker with x = 1.1 is just past the screen edge
     * but still counts as relevant; at 1.2 it is dropped.
     */
    private static final double SCREEN_MARGIN = 1.15;
    /**
     * Only markers within this many blocks can receive the near flag that is passed to the
     * declutterer.
     */
    private static final double NEAR_REVEAL_DISTANCE = 12.0;

    private WaypointRenderer() {
    }

    /**
     * Extract and render must both be registered, because render only ever draws what extract
     * stored.
     */
    public static void register() {
        WorldRenderEvents.END_EXTRACTION.register(WaypointRenderer::extract);
        WorldRenderEvents.END_MAIN.register(WaypointRenderer::render);
    }

    private static void extract(final WorldExtractionContext context) {
        final WaydotConfig config = WaydotClient.CONFIG.get();
        // Clearing the declutterer and nulling the data keeps render from drawing markers left
        // over from an earlier frame while rendering is off or waypoints are not loaded.
        if (!config.renderingEnabled || !WaydotClient.WAYPOINTS.isLoaded()) {
            HologramDeclutterer.clear();
            ((FabricRenderState) context.worldState()).setData(DATA, null);
            return;
        }

        final class_310 client = class_310.method_1551();
        final class_327 textRenderer = client.field_1772;
        final class_243 camera = context.camera().method_71156();
        // Copied into a new Quaternionf so the batch keeps its own rotation instance.
        final Quaternionf cameraRotation = new Quaternionf(context.camera().method_23767());
        final Matrix4fc viewMatrix = context.viewMatrix();
        final Matrix4fc projectionMatrix = context.cullProjectionMatrix();
        final int screenWidth = client.method_22683().method_4486();
        final int screenHeight = client.method_22683().method_4502();
        final String dimension = context.world().method_27983().method_29177().toString();
        // Zero means no limit. The cast to double comes before the multiply so a large limit
        // cannot overflow int: 50000 * 50000 overflows an int but not a double. The result is
        // squared so it can be compared with squared distances without a square root.
        final double maximumSquared = config.maximumRenderDistance == 0
                ? Double.POSITIVE_INFINITY
                : (double) config.maximumRenderDistance * config.maximumRenderDistance;

        final List<RawMarker> rawMarkers = new ArrayList<>();
        for (final Waypoint point : WaydotClient.WAYPOINTS.all()) {
            // Dimensions are compared by their identifier string, as built above.
            if (!point.visible || !point.dimension.equals(dimension)) {
                continue;
            }

            final double distanceSquared = DistanceUtil.squared(
                    point.x + 0.5,
                    point.y + 0.5,
                    point.z + 0.5,
                    camera.field_1352,
                    camera.field_1351,
                    camera.field_1350
            );
            // Non-finite distances are dropped along with those beyond the limit.
            if (!Double.isFinite(distanceSquared) || distanceSquared > maximumSquared) {
                continue;
            }

            // Offsets are taken relative to the camera, so the values cast to float in project
            // stay small even far from the world origin.
            final double relativeX = point.x + 0.5 - camera.field_1352;
            final double relativeY = point.y + MARKER_HEIGHT_OFFSET - camera.field_1351;
            final double relativeZ = point.z + 0.5 - camera.field_1350;
            final ScreenPoint screen = project(
                    relativeX,
                    relativeY,
                    relativeZ,
                    viewMatrix,
                    projectionMatrix,
                    screenWidth,
                    screenHeight
            );
            // Skipped when the point is behind the camera or cannot be projected, or when it lies
            // outside SCREEN_MARGIN.
            if (screen == null || !screen.relevant()) {
                continue;
            }

            final double distance = Math.sqrt(distanceSquared);
            final boolean focused = WaydotClient.WAYPOINTS.isFocused(point);
            // Must equal the scale computed in render so that pixelUnit matches the drawn size. At
            // distance 5 with markerScale 1 and not focused, scaleForDistance gives 1, so the
            // scale is 0.025; a focused marker gets 0.03125.
            final double worldScale = 0.025
                    * config.markerScale
                    * scaleForDistance(distance)
                    * (focused ? 1.25 : 1.0);
            // Screen pixels per marker unit, measured by projecting an offset along the camera's right axis.
            final Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(cameraRotation).mul((float) worldScale);
            final ScreenPoint rightPoint = project(
                    relativeX + right.x,
                    relativeY + right.y,
                    relativeZ + right.z,
                    viewMatrix,
                    projectionMatrix,
                    screenWidth,
                    screenHeight
            );
            // A null projection falls back to 1. The clamp keeps rectangles usable: a measured 20
            // becomes 12, and 0.1 becomes 0.35.
            double pixelUnit = rightPoint == null
                    ? 1.0
                    : Math.hypot(rightPoint.x - screen.x, rightPoint.y - screen.y);
            if (!Double.isFinite(pixelUnit)) {
                pixelUnit = 1.0;
            }
            pixelUnit = Math.max(0.35, Math.min(12.0, pixelUnit));

            // The tag's colour is used when the tag is found; otherwise the name is opaque white.
            final int nameColor = WaydotClient.TAGS.find(point.tagId)
                    .map(tag -> tag.color)
                    .orElse(0xFFFFFFFF);
            final WaypointIconDefinition icon = WaydotClient.ICONS.resolve(
                    point.icon,
                    config.showResourcePackIcons,
                    config.missingIconBehavior
            );
            final class_2561 name = WaypointText.worldName(point, WaydotClient.TAGS, config);
            final class_2561 distanceText = DistanceUtil.format(distance, config.distanceStyle);
            final double aimAngle = aimAngle(relativeX, relativeY, relativeZ, viewMatrix);

            // Text widths are measured here, so bounds can size rectangles without needing the
            // text renderer.
            rawMarkers.add(new RawMarker(
                    point.id,
                    name,
                    distanceText,
                    icon,
                    point.color,
                    nameColor,
                    relativeX,
                    relativeY,
                    relativeZ,
                    distance,
                    focused,
                    aimAngle,
                    screen.x,
                    screen.y,
                    pixelUnit,
                    textRenderer.method_27525(name),
                    textRenderer.method_27525(distanceText)
            ));
        }

        // The aimed marker has the smallest angle within the configured limit, with ties going to
        // the nearer one. It is null when none qualifies, so equals below is false for every
        // marker.
        final String aimedId = rawMarkers.stream()
                .filter(marker -> marker.aimAngle <= config.declutterAimAngle)
                .min(Comparator.comparingDouble(RawMarker::aimAngle).thenComparingDouble(RawMarker::distance))
                .map(RawMarker::id)
                .orElse(null);
        // The near marker is simply the closest one within NEAR_REVEAL_DISTANCE. It can be the
        // same marker as the aimed one.
        final String nearId = rawMarkers.stream()
                .filter(marker -> marker.distance <= NEAR_REVEAL_DISTANCE)
                .min(Comparator.comparingDouble(RawMarker::distance))
                .map(RawMarker::id)
                .orElse(null);

        final List<Marker> markers = new ArrayList<>();
        final List<HologramDeclutterer.Candidate> candidates = new ArrayList<>();
        // Second pass: aimed and near can only be known once every raw marker exists.
        for (final RawMarker raw : rawMarkers) {
            final boolean aimed = raw.id.equals(aimedId);
            final boolean near = raw.id.equals(nearId);
            final Marker marker = raw.finish(aimed, near);
            markers.add(marker);
            candidates.add(candidate(marker, config));
        }

        // Returns one layout per marker id; render looks layouts up by Marker.id and skips any
        // marker that has none.
        final Map<String, HologramDeclutterer.Layout> layouts = HologramDeclutterer.arrange(
                candidates,
                new HologramDeclutterer.Options(
                        config.declutteringEnabled,
                        config.declutterOverlapPadding
                )
        );
        final WaypointIconDefinition clusterIcon = WaydotClient.ICONS.resolveCluster(config.showResourcePackIcons);
        // Settings are copied at extraction time so the render pass uses the same values that the
        // bounding boxes were built with. The markers and layouts are stored as immutable copies.
        final RenderBatch batch = new RenderBatch(
                List.copyOf(markers),
                cameraRotation,
                clusterIcon,
                config.showIcons,
                config.showNames,
                config.showDistance,
                config.throughWalls,
                config.distanceFade,
                config.textBackground,
                config.textShadow,
                config.markerScale,
                config.maximumRenderDistance,
                config.declutterKeepIcons,
                config.declutterShowClusterCount,
                Map.copyOf(layouts)
        );
        ((FabricRenderState) context.worldState()).setData(DATA, batch);
    }

    private static void render(final WorldRenderContext context) {
        final RenderBatch batch = ((FabricRenderState) context.worldState()).getData(DATA);
        final class_4587 matrices = context.matrices();
        // Also returns when the batch is empty or the context supplies no matrix stack.
        if (batch == null || batch.markers.isEmpty() || matrices == null) {
            return;
        }

        final class_310 client = class_310.method_1551();
        final class_327 textRenderer = client.field_1772;
        // The text layer follows throughWalls, the same flag that picks the icon's layer in
        // drawIcon.
        final class_327.class_6415 textLayer = batch.throughWalls
                ? class_327.class_6415.field_33994
                : class_327.class_6415.field_33993;

        for (final Marker marker : batch.markers) {
            final HologramDeclutterer.Layout layout = batch.layouts.get(marker.id);
            if (layout == null || layout.state() == HologramDeclutterer.DisplayState.HIDDEN) {
                continue;
            }

            final float alpha = alpha(marker.distance, batch);
            if (alpha <= 0.01F) {
                continue;
            }

            // FULL draws icon, name and distance; COMPACT drops the distance. Any other state
            // draws the icon only when keepHiddenIcons is set, plus the count when clusterCount is
            // above 1. When none of these applies, a dot is drawn so the marker still shows.
            final boolean full = layout.state() == HologramDeclutterer.DisplayState.FULL;
            final boolean compact = layout.state() == HologramDeclutterer.DisplayState.COMPACT;
            final boolean labeled = full || compact;
            final boolean drawIcon = batch.showIcons && (labeled || batch.keepHiddenIcons);
            final boolean drawName = batch.showNames && labeled;
            final boolean drawDistance = batch.showDistance && full;
            final boolean drawClusterCount = batch.showClusterCount && layout.clusterCount() > 1;
            final boolean drawDot = !drawIcon && !drawName && !drawDistance && !drawClusterCount;

            matrices.method_22903();
            matrices.method_22904(marker.relativeX, marker.relativeY, marker.relativeZ);
            matrices.method_22907(batch.cameraRotation);

            // Same formula as worldScale in extract; changing one without the other makes the
            // declutter rectangles no longer match what is drawn.
            final float scale = (float) (0.025 * batch.markerScale * scaleForDistance(marker.distance)
                    * (marker.focused ? 1.25 : 1.0));
            matrices.method_22905(scale, -scale, scale);
            final class_4587.class_4665 entry = matrices.method_23760();

            // In the CLUSTER state the shared cluster icon replaces the marker's own icon.
            final WaypointIconDefinition displayedIcon = layout.state() == HologramDeclutterer.DisplayState.CLUSTER
                    ? batch.clusterIcon
                    : marker.icon;

            if (drawIcon) {
                drawIcon(context, entry, displayedIcon, marker.color, alpha, batch.throughWalls);
            }

            // The icon spans y from -18 to -2, so text starts at 2 under an icon, or at -5 without
            // one. Each line advances 10 units. bounds repeats this layout and must stay in step
            // with it.
            int lineY = drawIcon ? 2 : -5;
            if (drawName) {
                final int width = textRenderer.method_27525(marker.name);
                // Fade is packed into the top byte and the name colour's own alpha is discarded:
                // alpha 0.5 gives 127 << 24 combined with the RGB.
                final int color = ((int) (alpha * 255.0F) << 24) | (marker.nameColor & 0x00FFFFFF);
                // When backgrounds are off, 0 is passed so no background is drawn.
                final int background = batch.textBackground ? ((int) (alpha * 96.0F) << 24) : 0;
                textRenderer.method_27522(
                        marker.name,
                        -width / 2.0F,
                        lineY,
                        color,
                        batch.textShadow,
                        entry.method_23761(),
                        context.consumers(),
                        textLayer,
                        background,
                        15728880
                );
                lineY += 10;
            }

            if (drawDistance) {
                final int width = textRenderer.method_27525(marker.distanceText);
                // Distance text is always white with its alpha capped at 220, a little dimmer than
                // the name.
                final int color = ((int) (alpha * 220.0F) << 24) | 0x00FFFFFF;
                final int background = batch.textBackground ? ((int) (alpha * 80.0F) << 24) : 0;
                textRenderer.method_27522(
                        marker.distanceText,
                        -width / 2.0F,
                        lineY,
                        color,
                        batch.textShadow,
                        entry.method_23761(),
                        context.consumers(),
                        textLayer,
                        background,
                        15728880
                );
            }

            if (drawClusterCount) {
                final class_2561 count = class_2561.method_43469("format.waydot.cluster_count", layout.clusterCount());
                final int width = textRenderer.method_27525(count);
                // With a label and an icon, the count sits right of the icon at x 9, level with
                // its top at -18. A label without an icon puts it at -15. Without a label it is
                // centred at lineY, below the icon.
                final float countX = labeled && drawIcon ? 9.0F : -width / 2.0F;
                final int countY = labeled ? (drawIcon ? -18 : -15) : lineY;
                final int color = ((int) (alpha * 255.0F) << 24) | 0x00FFFFFF;
                final int background = batch.textBackground ? ((int) (alpha * 96.0F) << 24) : 0;
                textRenderer.method_27522(
                        count,
                        countX,
                        countY,
                        color,
                        batch.textShadow,
                        entry.method_23761(),
                        context.consumers(),
                        textLayer,
                        background,
                        15728880
                );
            }

            if (drawDot) {
                final class_2561 dot = class_2561.method_43471("format.waydot.hidden_marker");
                final int width = textRenderer.method_27525(dot);
                // The dot takes the marker colour and the same y of -5 that bounds reserves for an
                // empty marker.
                final int color = ((int) (alpha * 255.0F) << 24) | (marker.color & 0x00FFFFFF);
                textRenderer.method_27522(
                        dot,
                        -width / 2.0F,
                        -5.0F,
                        color,
                        batch.textShadow,
                        entry.method_23761(),
                        context.consumers(),
                        textLayer,
                        0,
                        15728880
                );
            }

            matrices.method_22909();
        }
    }

    /**
     * Draws a 16 by 16 quad from (-8, -18) to (8, -2), the same box bounds uses for an icon. v1
     * maps to the top edge at -18 and v2 to the bottom. The texture is tinted with the marker's
     * RGB and the faded alpha, and throughWalls picks which of the two layers the quad goes into.
     */
    private static void drawIcon(
            final WorldRenderContext context,
            final class_4587.class_4665 entry,
            final WaypointIconDefinition icon,
            final int markerColor,
            final float alpha,
            final boolean throughWalls
    ) {
        final class_1921 layer = throughWalls
                ? class_12249.method_76028(icon.texture())
                : class_12249.method_76022(icon.texture());
        final int argb = ((int) (alpha * 255.0F) << 24) | (markerColor & 0x00FFFFFF);
        final class_4588 vertices = context.consumers().method_73477(layer);
        vertices.method_22918(entry.method_23761(), -8.0F, -18.0F, 0.0F)
                .method_39415(argb)
                .method_22913(icon.u1(), icon.v1())
                .method_60803(15728880);
        vertices.method_22918(entry.method_23761(), -8.0F, -2.0F, 0.0F)
                .method_39415(argb)
                .method_22913(icon.u1(), icon.v2())
                .method_60803(15728880);
        vertices.method_22918(entry.method_23761(), 8.0F, -2.0F, 0.0F)
                .method_39415(argb)
                .method_22913(icon.u2(), icon.v2())
                .method_60803(15728880);
        vertices.method_22918(entry.method_23761(), 8.0F, -18.0F, 0.0F)
                .method_39415(argb)
                .method_22913(icon.u2(), icon.v1())
                .method_60803(15728880);
    }

    /**
     * growth rises from 0.8 to 1.0 between distances 0 and 64. At 32 it is 0.9, giving 6.4 * 0.9 =
     * 5.76; at 64 it gives 12.8. Below about 6.1 blocks the product drops under 1 and is clamped
     * to 1.
     */
    private static double scaleForDistance(final double distance) {
        final double growth = 0.8 + 0.2 * Math.min(distance / FULL_SIZE_DISTANCE, 1.0);
        return Math.max(
                MINIMUM_DISTANCE_SCALE,
                distance / REFERENCE_DISTANCE * growth
        );
    }

    /**
     * No fade when fading is off or the distance is unlimited. With a maximum of 100, fading
     * starts at 75; distance 90 gives 1 - 15/25 = 0.4, and distance 100 reaches the 0.15 floor.
     * Math.max(1.0, ...) keeps the divisor at least 1 for very small limits.
     */
    private static float alpha(final double distance, final RenderBatch batch) {
        if (!batch.distanceFade || batch.maximumDistance == 0) {
            return 1.0F;
        }

        final double fadeStart = batch.maximumDistance * 0.75;
        if (distance <= fadeStart) {
            return 1.0F;
        }

        return (float) Math.max(
                0.15,
                1.0 - (distance - fadeStart) / Math.max(1.0, batch.maximumDistance - fadeStart)
        );
    }

    /**
     * Builds the four boxes the declutterer chooses between: full (icon, name, distance), compact
     * (no distance), minimal (the icon only if it is kept), and cluster (minimal plus the count).
     * keepIcon mirrors render, which also needs showIcons before it draws a kept icon.
     */
    private static HologramDeclutterer.Candidate candidate(final Marker marker, final WaydotConfig config) {
        final boolean keepIcon = config.showIcons && config.declutterKeepIcons;
        final HologramDeclutterer.Rect full = bounds(
                marker,
                config.showIcons,
                config.showNames,
                config.showDistance,
                false
        );
        final HologramDeclutterer.Rect compact = bounds(
                marker,
                config.showIcons,
                config.showNames,
                false,
                false
        );
        final HologramDeclutterer.Rect minimal = bounds(
                marker,
                keepIcon,
                false,
                false,
                false
        );
        final HologramDeclutterer.Rect cluster = bounds(
                marker,
                keepIcon,
                false,
                false,
                config.declutterShowClusterCount
        );
        return new HologramDeclutterer.Candidate(
                marker.id,
                full,
                compact,
                minimal,
                cluster,
                marker.distance,
                marker.focused,
                marker.aimed,
                marker.near
        );
    }

    /**
     * Repeats render's vertical layout in marker units, then scales it by pixelUnit around the
     * projected point. Top and bottom start at the infinities so the first min or max takes the
     * real value. With an icon and a name 40 wide at pixelUnit 2, the box is 80 pixels wide and
     * runs from screenY - 36 to screenY + 22.
     */
    private static HologramDeclutterer.Rect bounds(
            final Marker marker,
            final boolean icon,
            final boolean name,
            final boolean distance,
            final boolean count
    ) {
        double widthUnits = 0.0;
        double topUnits = Double.POSITIVE_INFINITY;
        double bottomUnits = Double.NEGATIVE_INFINITY;
        int lineY = icon ? 2 : -5;

        if (icon) {
            widthUnits = 16.0;
            topUnits = -18.0;
            bottomUnits = -2.0;
        }
        if (name) {
            widthUnits = Math.max(widthUnits, marker.nameWidth);
            topUnits = Math.min(topUnits, lineY);
            // Each text line is counted as 9 units tall inside its 10-unit step.
            bottomUnits = Math.max(bottomUnits, lineY + 9);
            lineY += 10;
        }
        if (distance) {
            widthUnits = Math.max(widthUnits, marker.distanceWidth);
            topUnits = Math.min(topUnits, lineY);
            bottomUnits = Math.max(bottomUnits, lineY + 9);
        }
        if (count) {
            // Matches the count placement in render: beside the icon at the top when a label is
            // present, otherwise on the next line.
            widthUnits = Math.max(widthUnits, icon && (name || distance) ? 42.0 : 28.0);
            topUnits = Math.min(topUnits, icon && (name || distance) ? -18.0 : lineY);
            bottomUnits = Math.max(bottomUnits, icon && (name || distance) ? -9.0 : lineY + 9);
        }
        // Nothing shown: reserves a 5 by 9 box at y -5, where render draws the fallback dot.
        if (widthUnits == 0.0) {
            widthUnits = 5.0;
            topUnits = -5.0;
            bottomUnits = 4.0;
        }

        final double halfWidth = widthUnits * marker.pixelUnit * 0.5;
        return new HologramDeclutterer.Rect(
                marker.screenX - halfWidth,
                marker.screenY + topUnits * marker.pixelUnit,
                marker.screenX + halfWidth,
                marker.screenY + bottomUnits * marker.pixelUnit
        );
    }

    /**
     * Applies the view matrix, then the projection, then divides by w to get normalized
     * coordinates. A w at or below 0.001 means the point is behind or on the camera plane, and
     * null is returned. Screen y is flipped so 0 is at the top: normalized (0, 0) maps to the
     * screen centre, and x = 1 maps to screenWidth.
     */
    private static ScreenPoint project(
            final double x,
            final double y,
            final double z,
            final Matrix4fc viewMatrix,
            final Matrix4fc projectionMatrix,
            final int screenWidth,
            final int screenHeight
    ) {
        final Vector4f clip = new Vector4f((float) x, (float) y, (float) z, 1.0F)
                .mul(viewMatrix)
                .mul(projectionMatrix);
        if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y) || !Float.isFinite(clip.w) || clip.w <= 0.001F) {
            return null;
        }

        final double normalizedX = clip.x / clip.w;
        final double normalizedY = clip.y / clip.w;
        if (!Double.isFinite(normalizedX) || !Double.isFinite(normalizedY)) {
            return null;
        }

        return new ScreenPoint(
                (normalizedX * 0.5 + 0.5) * screenWidth,
                (0.5 - normalizedY * 0.5) * screenHeight,
                Math.abs(normalizedX) <= SCREEN_MARGIN && Math.abs(normalizedY) <= SCREEN_MARGIN
        );
    }

    private static double aimAngle(
            final double x,
            final double y,
            final double z,
            final Matrix4fc viewMatrix
    ) {
        // With w = 0 only the view rotation applies, which gives a view-space direction.
        final Vector4f view = new Vector4f((float) x, (float) y, (float) z, 0.0F).mul(viewMatrix);
        final double length = Math.sqrt(view.x * view.x + view.y * view.y + view.z * view.z);
        // A zero-length offset returns 180, so that marker sorts last for aiming.
        if (!Double.isFinite(length) || length <= 0.0001) {
            return 180.0;
        }

        // Forward is -z in view space, and the cosine is clamped so rounding cannot push acos
        // outside its domain and give NaN.
        final double cosine = Math.max(-1.0, Math.min(1.0, -view.z / length));
        return Math.toDegrees(Math.acos(cosine));
    }

    /**
     * relevant is true only when both normalized coordinates lie within SCREEN_MARGIN.
     */
    @Environment(EnvType.CLIENT)
    private record ScreenPoint(double x, double y, boolean relevant) {
    }

    /**
     * Holds everything about a marker except the aimed and near flags, which depend on all
     * markers.
     */
    @Environment(EnvType.CLIENT)
    private record RawMarker(
            String id,
            class_2561 name,
            class_2561 distanceText,
            WaypointIconDefinition icon,
            int color,
            int nameColor,
            double relativeX,
            double relativeY,
            double relativeZ,
            double distance,
            boolean focused,
            double aimAngle,
            double screenX,
            double screenY,
            double pixelUnit,
            int nameWidth,
            int distanceWidth
    ) {
        /**
         * Copies every field and adds the two flags chosen in the second pass.
         */
        Marker finish(final boolean aimed, final boolean near) {
            return new Marker(
                    id,
                    name,
                    distanceText,
                    icon,
                    color,
                    nameColor,
                    relativeX,
                    relativeY,
                    relativeZ,
                    distance,
                    focused,
                    aimed,
                    near,
                    screenX,
                    screenY,
                    pixelUnit,
                    nameWidth,
                    distanceWidth
            );
        }
    }

    /**
     * Complete per-marker data, used both to build declutter candidates and by render.
     */
    @Environment(EnvType.CLIENT)
    private record Marker(
            String id,
            class_2561 name,
            class_2561 distanceText,
            WaypointIconDefinition icon,
            int color,
            int nameColor,
            double relativeX,
            double relativeY,
            double relativeZ,
            double distance,
            boolean focused,
            boolean aimed,
            boolean near,
            double screenX,
            double screenY,
            double pixelUnit,
            int nameWidth,
            int distanceWidth
    ) {
    }

    /**
     * Snapshot handed from extract to render through DATA; layouts are keyed by marker id.
     */
    @Environment(EnvType.CLIENT)
    private record RenderBatch(
            List<Marker> markers,
            Quaternionf cameraRotation,
            WaypointIconDefinition clusterIcon,
            boolean showIcons,
            boolean showNames,
            boolean showDistance,
            boolean throughWalls,
            boolean distanceFade,
            boolean textBackground,
            boolean textShadow,
            double markerScale,
            int maximumDistance,
            boolean keepHiddenIcons,
            boolean showClusterCount,
            Map<String, HologramDeclutterer.Layout> layouts
    ) {
    }
}
