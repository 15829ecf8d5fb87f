// The client's trees and seasons (with --client): `trees` lists the client's tree registry (what the mod's tree
// renderers draw from) with each tree's level-of-detail state, and `season` shows the tree season the client
// publishes to the leaf shaders, switches it as the graphics screen's "Season Leaves" button does, or sets the
// day as /time set does. The launcher is built before the mod, so it reads the mod's classes by name.
package hostlauncher;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class ClientTreeCommands {
    private static final String TREE = "net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.";
    private static final String[] SEASONS = {"spring", "summer", "autumn", "winter"};
    private final PrintStream out;

    private ClientTreeCommands(PrintStream out) {
        this.out = out;
    }

    static void add(HostLauncher launcher) {
        ClientTreeCommands trees = new ClientTreeCommands(launcher.out());
        launcher.command("trees", "trees   the client's tree registry: each tree's kind and position, its chunk's LOD state and distance from the player", args -> trees.trees());
        launcher.command("season", "season [on|off|day <n>]   the tree season and leaf tint the client shows; on/off as the graphics screen's"
                + " Season Leaves button; day n as /time set to the start of day n", trees::season);
    }

    private void trees() {
        Iterable<?> registered = (Iterable<?>) call(type("TreePositionRegistry"), null, "getAllTrees");
        Iterable<?> buckets = (Iterable<?>) call(type("ChunkSpatialIndex"), null, "getAllBuckets");
        ServerPlayer player = player();
        int count = 0;
        for (Object item : registered) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
            BlockPos pos = (BlockPos) entry.getKey();
            Object data = entry.getValue();
            Object lod = null;
            for (Object bucket : buckets) {
                if ((int) get(bucket, "chunkX") == pos.getX() >> 4 && (int) get(bucket, "chunkZ") == pos.getZ() >> 4) {
                    lod = get(bucket, "lodState");
                }
            }
            String distance = player == null ? "no player"
                    : String.format(Locale.ROOT, "%.1f blocks from the player", Math.sqrt(player.distanceToSqr(
                            pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5)));
            out.println(get(data, "woodType") + " variant " + get(data, "variantId") + " (" + get(data, "renderMode") + ")"
                    + WorldCommands.at(pos) + ": chunk " + (pos.getX() >> 4) + " " + (pos.getZ() >> 4) + ", LOD "
                    + (lod == null ? "undecided" : lod) + ", " + distance);
            count++;
        }
        out.println(count + " trees in the client's registry");
        out.println(call(type("TreeChunkScanner"), null, "getDebugStats"));
    }

    private void season(String[] args) {
        if (args.length == 1 && (args[0].equals("on") || args[0].equals("off"))) {
            Class<?> config = forName("net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig");
            Object value = staticField(config, "ENABLE_TREE_SEASONS");
            for (Method set : config.getMethods()) {
                if (set.getName().equals("set") && set.getParameterTypes()[0].isInstance(value)
                        && set.getParameterTypes()[1] == boolean.class) {
                    invoke(set, null, value, args[0].equals("on"));
                }
            }
            call(type("TreeSeasonRuntime"), null, "syncFromConfig");
            out.println("Season Leaves switched " + args[0]);
        } else if (args.length == 2 && args[0].equals("day")) {
            ServerLevel level = WorldCommands.level();
            level.setDayTime(Long.parseLong(args[1]) * 24000L);
            out.println("day time set to " + level.getDayTime() + " (the client hears of it after the next server tick)");
        } else if (args.length != 0) {
            out.println("usage: season [on|off|day <n>]");
            return;
        }
        out.println("tree seasons: " + call(type("TreeSeasonRuntime"), null, "activeSourceLabel"));
        Object state = staticField(type("TreeSeasonRuntime"), "visualState");
        if (state != null) {
            Object snapshot = call(state.getClass(), state, "snapshot");
            Object tint = call(state.getClass(), state, "tint");
            out.println(String.format(Locale.ROOT, "day %d (%.3f through the year): %s, %.3f through it",
                    call(snapshot.getClass(), snapshot, "absoluteDay"), call(snapshot.getClass(), snapshot, "yearProgress"),
                    SEASONS[(int) call(snapshot.getClass(), snapshot, "seasonId")],
                    call(snapshot.getClass(), snapshot, "seasonProgress")));
            out.println(String.format(Locale.ROOT, "leaf tint: %.3f %.3f %.3f", call(tint.getClass(), tint, "red"),
                    call(tint.getClass(), tint, "green"), call(tint.getClass(), tint, "blue")));
        }
    }

    private static ServerPlayer player() {
        return WorldCommands.level().players().stream().findFirst().orElse(null);
    }

    private static Class<?> type(String name) {
        return forName(TREE + name);
    }

    private static Class<?> forName(String name) {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object call(Class<?> type, Object target, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return invoke(method, target);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Object get(Object target, String name) {
        try {
            return target.getClass().getField(name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
