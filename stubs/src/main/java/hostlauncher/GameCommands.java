// The host launcher's server clock and chunk loading: the server starts its level with the spawn chunks loaded,
// then `tick` runs server ticks and `chunk` loads or unloads a chunk, posting the game's events as it does.
package hostlauncher;

import java.io.PrintStream;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class GameCommands {
    /** The spawn chunks, loaded with the level: chunks -1..1 on both axes (blocks -16..31). */
    private static final int SPAWN_CHUNK_RADIUS = 1;
    private final PrintStream out;
    private final boolean client;

    private GameCommands(PrintStream out, boolean client) {
        this.client = client;
        this.out = out;
    }

    public static void add(HostLauncher launcher) {
        GameCommands game = new GameCommands(launcher.out(), launcher.isClient());
        launcher.onStarted(GameCommands::startLevel);
        launcher.command("tick", "tick [n]   runs n server ticks (1 if not given): the level's tick events, its entities; with --client, a client tick after each", game::tick);
        launcher.command("chunk", "chunk <load|unload> <cx> <cz>   loads or unloads a chunk, as a player coming or going does", game::chunk);
    }

    static void startLevel() {
        ServerLevel level = WorldCommands.level();
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        // Chunks -1..1 around chunk 0 are loaded here. In the game, the spawn chunks surround the
        // world spawn point, and the spawnChunkRadius game rule sets their radius, 2 by default.
        for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
            for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) {
                // isNewChunk is always false here and at the chunk command, while NeoForge passes
                // true for a chunk that was just generated.
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunkSource().load(x, z), level, false));
            }
        }
    }

    private void tick(String[] args) {
        int ticks = args.length == 1 ? Integer.parseInt(args[0]) : 1;
        for (int i = 0; i < ticks; i++) {
            serverTick(out);
            if (client) {
                ClientCommands.clientTick();
            }
        }
        out.println("ticked " + ticks + "; game time " + WorldCommands.level().getGameTime());
    }

    /**
     * One server tick, as the server runs it: the level tick events around the level's tick. Prints the entities
     * that left the level (where a falling block came to rest) and the payloads that crossed the connection.
     */
    static void serverTick(PrintStream out) {
        ServerLevel level = WorldCommands.level();
        List<Entity> before = level.getAllEntities();
        // Only the level's tick events are posted. A NeoForge server also posts
        // ServerTickEvent.Pre and Post around the ticks of all its levels.
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
        level.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        for (Entity entity : before) {
            if (!entity.isRemoved()) {
                continue;
            }
            String where = WorldCommands.at(entity.blockPosition()).substring(4);
            if (entity instanceof FallingBlockEntity block) {
                boolean placed = level.getBlockState(entity.blockPosition()) == block.getBlockState();
                out.println("falling " + block.getBlockState() + (placed ? " landed at " : " broke at ") + where);
            } else {
                boolean died = entity instanceof LivingEntity living && living.isDeadOrDying();
                out.println(EntityCommands.name(entity) + (died ? " died at " : " removed at ") + where);
            }
        }
        NetworkRegistry.drainTraffic().forEach(line -> out.println("network: " + line));
    }

    private void chunk(String[] args) {
        if (args.length != 3 || !(args[0].equals("load") || args[0].equals("unload"))) {
            out.println("usage: chunk <load|unload> <cx> <cz>");
            return;
        }
        ServerLevel level = WorldCommands.level();
        int x = Integer.parseInt(args[1]);
        int z = Integer.parseInt(args[2]);
        boolean loaded = level.getChunkSource().getChunkNow(x, z) != null;
        if (args[0].equals("load")) {
            if (loaded) {
                out.println("chunk " + x + " " + z + " is already loaded");
                return;
            }
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunkSource().load(x, z), level, false));
            out.println("chunk " + x + " " + z + " loaded");
        } else {
            LevelChunk chunk = level.getChunkSource().unload(x, z);
            if (chunk == null) {
                out.println("chunk " + x + " " + z + " is not loaded");
                return;
            }
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            out.println("chunk " + x + " " + z + " unloaded");
        }
    }
}
