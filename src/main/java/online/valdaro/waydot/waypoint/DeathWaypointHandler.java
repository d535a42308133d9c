/*
 * Creates an automatic death waypoint each time the dead state read from client.field_1724 turns
 * from false to true, provided death waypoints are enabled in the config. tick is polled with the
 * client and remembers the previous state in wasDead. create first prunes older automatic death
 * waypoints according to the retention setting, then adds the new one through the shared waypoint
 * manager and posts a message.
 */
package online.valdaro.waydot.waypoint;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import online.valdaro.waydot.client.WaydotClient;
import online.valdaro.waydot.config.WaydotConfig;

@Environment(EnvType.CLIENT)
public final class DeathWaypointHandler {
    /**
     * The previous tick's dead state. It is reset to false while client.field_1724 or
     * client.field_1687 is null, so a waypoint is made only on the change to dead, not on every
     * tick spent dead.
     */
    private boolean wasDead;

    public void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) { wasDead = false; return; }
        boolean dead = client.field_1724.method_29504();
        if (dead && !wasDead && WaydotClient.CONFIG.get().deathWaypointsEnabled) create(client);
        wasDead = dead;
    }

    private void create(class_310 client) {
        WaydotConfig config = WaydotClient.CONFIG.get();
        List<Waypoint> deaths = WaydotClient.WAYPOINTS.all().stream()
                .filter(waypoint -> waypoint.automatic && "death".equals(waypoint.type))
                .sorted(Comparator.comparingLong(waypoint -> waypoint.createdAt)).toList();
        // With retention "latest", every older death waypoint is removed. Otherwise the oldest are
        // removed until one slot is free under the maximum: 5 existing with maximumDeathWaypoints
        // 3 gives an excess of 3, leaving 2 plus the new one. An excess of zero or less removes
        // nothing.
        if (config.deathRetention.equals("latest")) deaths.forEach(WaydotClient.WAYPOINTS::remove);
        else {
            int excess = deaths.size() - config.maximumDeathWaypoints + 1;
            for (int i = 0; i < excess; i++) WaydotClient.WAYPOINTS.remove(deaths.get(i));
        }
        class_2338 pos = client.field_1724.method_24515();
        // A blank configured name falls back to the translated default. A non-blank value is used
        // as given.
        String name = config.deathNameFormat.isBlank() ? class_2561.method_43471("waypoint.waydot.death_name").getString() : config.deathNameFormat;
        Waypoint waypoint = new Waypoint(name, WaypointIcon.SKULL.id(), config.deathWaypointColor, pos.method_10263(),
                pos.method_10264(), pos.method_10260(), client.field_1687.method_27983().method_29177().toString(), true, true, "death");
        WaydotClient.WAYPOINTS.add(waypoint);
        client.field_1705.method_1758(class_2561.method_43469("message.waydot.death_created", name), false);
    }
}
