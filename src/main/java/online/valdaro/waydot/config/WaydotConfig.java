/*
 * Plain mutable settings with defaults, filled from JSON by reflection and normalized by validate.
 * validate clamps numeric settings into fixed ranges and sends unknown, null or oversized string
 * values back to their defaults, so the rest of the code can rely on every field being in range
 * after a load or save. It also stamps the current schema version over whatever was read.
 */
package online.valdaro.waydot.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WaydotConfig {
    /**
     * The settings loader migrates files with a lower schemaVersion and treats higher ones as
     * read-only.
     */
    public static final int CURRENT_SCHEMA_VERSION = 5;

    public int schemaVersion = CURRENT_SCHEMA_VERSION;
    public boolean renderingEnabled = true;
    public boolean showNames = true;
    public boolean showDistance = true;
    public boolean showIcons = true;
    public int maximumRenderDistance = 5_000;
    public double markerScale = 1.0;
    public boolean throughWalls = true;
    public boolean distanceFade = true;
    public boolean textBackground = true;
    public boolean textShadow = true;
    public String distanceStyle = "metric";
    public boolean deathWaypointsEnabled = true;
    public String deathRetention = "latest";
    public int maximumDeathWaypoints = 5;
    public String deathNameFormat = "";
    /**
     * ARGB color; validate forces the alpha byte to opaque.
     */
    public int deathWaypointColor = 0xFFE05252;
    public boolean rememberLastFilter = true;
    public boolean rememberLastSort = true;
    public boolean confirmDeletion = true;
    public boolean showTagsInWorld = true;
    public String tagDisplayFormat = "parentheses";
    public boolean showResourcePackIcons = true;
    public String missingIconBehavior = "home";
    public boolean declutteringEnabled = true;
    public int declutterOverlapPadding = 6;
    public boolean declutterKeepIcons = true;
    public boolean declutterShowClusterCount = true;
    public double declutterAimAngle = 8.0;
    public boolean automaticBackups = true;
    public int backupMaximumPerContext = 10;
    public int backupRetentionDays = 30;
    public String lastDimensionFilter = "all";
    public String lastTagFilter = "all";
    public String lastVisibilityFilter = "all";
    public String lastSort = "distance";
    public boolean lastSortAscending = true;

    public void validate() {
        // Overwritten rather than checked, so a validated object always reports the current
        // schema.
        schemaVersion = CURRENT_SCHEMA_VERSION;
        // Clamped to the range 0 to 30,000,000.
        maximumRenderDistance = Math.max(0, Math.min(30_000_000, maximumRenderDistance));
        // NaN or infinite values are reset first, because Math.max and Math.min would carry NaN
        // through the clamp.
        if (!Double.isFinite(markerScale)) markerScale = 1.0;
        markerScale = Math.max(0.5, Math.min(2.5, markerScale));
        maximumDeathWaypoints = Math.max(1, Math.min(100, maximumDeathWaypoints));
        // Keeps the RGB bits and forces full alpha, so 0x00123456 becomes 0xFF123456.
        deathWaypointColor = 0xFF000000 | (deathWaypointColor & 0x00FFFFFF);
        // Each allowed-value check also catches null, since "latest".equals(null) is false.
        if (!"latest".equals(deathRetention) && !"multiple".equals(deathRetention)) deathRetention = "latest";
        if (!"metric".equals(distanceStyle) && !"blocks".equals(distanceStyle)) distanceStyle = "metric";
        if (deathNameFormat == null) deathNameFormat = "";
        // Longer names are cut to their first 64 characters.
        if (deathNameFormat.length() > 64) deathNameFormat = deathNameFormat.substring(0, 64);
        // Null, blank or values over 256 characters fall back to "all".
        if (lastDimensionFilter == null || lastDimensionFilter.isBlank() || lastDimensionFilter.length() > 256) {
            lastDimensionFilter = "all";
        }
        if (!"parentheses".equals(tagDisplayFormat) && !"bullet".equals(tagDisplayFormat)
                && !"prefix".equals(tagDisplayFormat) && !"name_only".equals(tagDisplayFormat)) {
            tagDisplayFormat = "parentheses";
        }
        if (!"home".equals(missingIconBehavior) && !"warning".equals(missingIconBehavior)) {
            missingIconBehavior = "home";
        }
        declutterOverlapPadding = Math.max(0, Math.min(24, declutterOverlapPadding));
        // Reset when not finite, then clamped to 1 through 30 degrees.
        if (!Double.isFinite(declutterAimAngle)) declutterAimAngle = 8.0;
        declutterAimAngle = Math.max(1.0, Math.min(30.0, declutterAimAngle));
        backupMaximumPerContext = Math.max(1, Math.min(50, backupMaximumPerContext));
        // Zero days is allowed here, while at least one backup per context is always kept.
        backupRetentionDays = Math.max(0, Math.min(365, backupRetentionDays));
        // The tag filter allows up to 128 characters, half the dimension filter limit.
        if (lastTagFilter == null || lastTagFilter.isBlank() || lastTagFilter.length() > 128) {
            lastTagFilter = "all";
        }
        if (!"all".equals(lastVisibilityFilter) && !"visible".equals(lastVisibilityFilter)
                && !"hidden".equals(lastVisibilityFilter) && !"automatic".equals(lastVisibilityFilter)) {
            lastVisibilityFilter = "all";
        }
        // Any sort key other than these six, including null, reverts to "distance".
        if (!"distance".equals(lastSort) && !"name".equals(lastSort) && !"tag".equals(lastSort)
                && !"created".equals(lastSort) && !"modified".equals(lastSort) && !"dimension".equals(lastSort)) {
            lastSort = "distance";
        }
    }
}
