/*
 * Wires the mod's services into one test harness, so the rule tests exercise them together against
 * a single game folder and a singleplayer save. The tag, config and transfer services are built
 * first because the backup service takes the transfer service and tags, and the waypoint manager
 * takes tags, config and backups. World.in points the loader at the folder before loading config
 * and tags, then gives the client a server, player and overworld level before calling
 * updateContext, so later waypoint calls have a live world context.
 */
package online.valdaro.waydot;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1132;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import online.valdaro.waydot.config.ConfigManager;
import online.valdaro.waydot.tag.TagManager;
import online.valdaro.waydot.transfer.WaypointBackupService;
import online.valdaro.waydot.transfer.WaypointTransferService;
import online.valdaro.waydot.waypoint.Waypoint;
import online.valdaro.waydot.waypoint.WaypointManager;

/** The mod's services wired as WaydotClient wires them, in one game folder, for the rule tests. */
public final class World {
    public final TagManager tags = new TagManager();
    public final ConfigManager config = new ConfigManager();
    public final WaypointTransferService transfers = new WaypointTransferService();
    public final WaypointBackupService backups = new WaypointBackupService(transfers, tags);
    public final WaypointManager waypoints = new WaypointManager(tags, config, backups);
    public final class_310 client = new class_310(line -> {});

    private World() {
    }

    /** Loads settings and tags from the game folder and joins the singleplayer save "A". */
    public static World in(Path dir) {
        // Set before the loads below, so config and tags are read from this folder.
        FabricLoader.getInstance().setGameDir(dir);
        World world = new World();
        world.config.load();
        world.tags.load();
        world.client.server = new class_1132(dir.resolve("saves/A"), "A");
        world.client.field_1724 = new class_746();
        world.client.field_1687 = new class_638(class_2960.method_12829("minecraft:overworld"));
        world.waypoints.updateContext(world.client);
        return world;
    }

    /**
     * Only the name and position vary; every other argument is fixed, so waypoints from different
     * tests differ only there.
     */
    public static Waypoint waypoint(String name, int x, int y, int z) {
        return new Waypoint(name, "waydot:home", 0xFFFFFF, x, y, z, "minecraft:overworld", true, false, "manual");
    }
}
