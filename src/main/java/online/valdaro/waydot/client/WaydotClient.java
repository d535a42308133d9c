/*
 * Builds the mod's shared client services once and wires them into client lifecycle, world-change
 * and tick events. Services are built in a fixed order so that backups, tags and config already
 * exist when the waypoint manager is made. At startup it loads settings, registers icons,
 * keybindings and the renderer, and defers loading tags until the client has started. Each tick
 * may refresh the waypoint context, then runs keybinding and death handling. On shutdown,
 * waypoints are flushed before tags and settings are saved.
 */
package online.valdaro.waydot.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;

import online.valdaro.waydot.Waydot;
import online.valdaro.waydot.config.ConfigManager;
import online.valdaro.waydot.icon.WaypointIconRegistry;
import online.valdaro.waydot.keybind.WaydotKeybindings;
import online.valdaro.waydot.render.WaypointRenderer;
import online.valdaro.waydot.tag.TagManager;
import online.valdaro.waydot.transfer.WaypointBackupService;
import online.valdaro.waydot.transfer.WaypointTransferService;
import online.valdaro.waydot.waypoint.DeathWaypointHandler;
import online.valdaro.waydot.waypoint.WaypointManager;

@Environment(EnvType.CLIENT)
public final class WaydotClient implements ClientModInitializer {
    /**
     * Static fields are initialized in declaration order, so each constructor below receives
     * services already built above it.
     */
    public static final ConfigManager CONFIG = new ConfigManager();
    public static final WaypointIconRegistry ICONS = new WaypointIconRegistry();
    public static final TagManager TAGS = new TagManager();
    public static final WaypointTransferService TRANSFERS = new WaypointTransferService();
    public static final WaypointBackupService BACKUPS = new WaypointBackupService(TRANSFERS, TAGS);
    public static final WaypointManager WAYPOINTS = new WaypointManager(TAGS, CONFIG, BACKUPS);

    private static final DeathWaypointHandler DEATHS = new DeathWaypointHandler();
    /**
     * Counts ticks since the last periodic context refresh and is reset whenever a refresh runs.
     */
    private static int contextCheckTicks;

    @Override
    public void onInitializeClient() {
        CONFIG.load();
        ICONS.register();
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> TAGS.load());
        WaydotKeybindings.register();
        WaypointRenderer.register();

        // A world change refreshes the context at once rather than waiting for the next periodic
        // check.
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, world) -> WAYPOINTS.updateContext(client));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Refreshes once every 20 ticks, or on every tick while client.field_1687 is non-null
            // and waypoints are not yet loaded, so loading is retried until it succeeds.
            if (++contextCheckTicks >= 20 || (client.field_1687 != null && !WAYPOINTS.isLoaded())) {
                contextCheckTicks = 0;
                WAYPOINTS.updateContext(client);
            }
            WaydotKeybindings.tick(client);
            DEATHS.tick(client);
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            WAYPOINTS.flush();
            TAGS.save();
            CONFIG.save();
        });

        Waydot.LOGGER.info("Waydot client initialized");
    }
}
