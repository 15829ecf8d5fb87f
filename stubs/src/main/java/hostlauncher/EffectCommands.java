// The launcher's client effects: the server's packet of an explosion, handed to the client (the server's blocks stay),
// and what the client's effect renderers hold (read from the mod's classes by name: the host is built without them).
package hostlauncher;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

final class EffectCommands {
    private static final String RENDER = "net.mcreator.vrrwtreesandlandscape.client.instancing.render.";
    /** The power of a TNT explosion. */
    private static final float TNT_POWER = 4.0F;
    private final PrintStream out;
    /** The client's end of its connection to the server. */
    private final ClientPacketListener connection = new ClientPacketListener();

    private EffectCommands(PrintStream out) {
        this.out = out;
    }

    static void add(HostLauncher launcher) {
        EffectCommands effects = new EffectCommands(launcher.out());
        launcher.command("explode", "explode <x> <y> <z>   the client gets the server's packet of a TNT explosion there (the server's blocks stay)", effects::explode);
        launcher.command("effects", "effects   what the client's effect renderers hold: fires, cobwebs, pending explosions, horizon shadows",
                args -> effects.list());
    }

    private void explode(String[] args) {
        if (args.length != 3) {
            out.println("usage: explode <x> <y> <z>");
            return;
        }
        double x = Double.parseDouble(args[0]);
        double y = Double.parseDouble(args[1]);
        double z = Double.parseDouble(args[2]);
        // The game's explosion packet also carries the blocks blown, the player's knockback, the
        // particles and the sound. This one carries only the centre and the power.
        connection.handleExplosion(new ClientboundExplodePacket(x, y, z, TNT_POWER));
        out.println("explosion of power " + TNT_POWER + " at " + x + " " + y + " " + z + " reached the client");
    }

    private void list() {
        try {
            Set<Map.Entry<BlockPos, ?>> fires = call("FireBlockRegistry", "getAllFires");
            out.println("fires: " + fires.size());
            for (Map.Entry<BlockPos, ?> fire : sorted(fires, Map.Entry::getKey)) {
                boolean soul = (Boolean) fire.getValue().getClass().getMethod("isSoulFire").invoke(fire.getValue());
                out.println((soul ? "soul fire" : "fire") + WorldCommands.at(fire.getKey()));
            }
            Set<BlockPos> cobwebs = call("CobwebBlockRegistry", "getAllPositions");
            out.println("cobwebs: " + cobwebs.size());
            sorted(cobwebs, pos -> pos).forEach(pos -> out.println("cobweb" + WorldCommands.at(pos)));
            Field queue = Class.forName(RENDER + "VolumetricExplosionRenderer").getDeclaredField("activeExplosions");
            queue.setAccessible(true);
            List<?> explosions = (List<?>) queue.get(null);
            out.println("explosions pending: " + explosions.size());
            for (Object explosion : explosions) {
                out.println("explosion at " + value(explosion, "x") + " " + value(explosion, "y") + " " + value(explosion, "z")
                        + ", size " + value(explosion, "size"));
            }
            out.println("horizon shadows: " + call("TerrainHorizonShadowSystem", "getDebugStats"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(String renderClass, String method) throws ReflectiveOperationException {
        return (T) Class.forName(RENDER + renderClass).getMethod(method).invoke(null);
    }

    private static Object value(Object instance, String field) throws ReflectiveOperationException {
        Field declared = instance.getClass().getDeclaredField(field);
        declared.setAccessible(true);
        return declared.get(instance);
    }

    private static <T> List<T> sorted(Set<T> items, java.util.function.Function<T, BlockPos> position) {
        List<T> list = new ArrayList<>(items);
        list.sort(Comparator.comparing(position, Comparator.comparingInt(BlockPos::getX)
                .thenComparingInt(BlockPos::getY).thenComparingInt(BlockPos::getZ)));
        return list;
    }
}
