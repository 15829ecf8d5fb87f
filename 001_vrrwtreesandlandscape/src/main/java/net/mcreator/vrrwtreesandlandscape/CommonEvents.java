/*
 * Routes level and chunk lifecycle events to the tree and prop collision bridges, impact debris,
 * boss stun handling and tree controller migration. Each tick, prop collision is advanced in the
 * Pre phase and tree collision in the Post phase, on both client and server levels. The debris,
 * stun and migration work runs only for a ServerLevel. Chunk loads register collision data and
 * queue migration, and chunk and level unloads remove it again, so state kept per level or chunk
 * is dropped when that level or chunk goes away.
 */
package net.mcreator.vrrwtreesandlandscape;

import net.mcreator.vrrwtreesandlandscape.combat.BossStunManager;
import net.mcreator.vrrwtreesandlandscape.combat.ImpactDebris;
import net.mcreator.vrrwtreesandlandscape.compat.ObjanimPropCollisionBridge;
import net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeControllerMigration;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class CommonEvents {
    @SubscribeEvent
    public static void onLevelTickPre(LevelTickEvent.Pre e) {
        // The Level pattern matches both client and server levels, so prop collision is ticked on
        // both sides before the tick's main work.
        if (e.getLevel() instanceof Level level) {
            ObjanimPropCollisionBridge.tickLevel(level);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        if (e.getLevel() instanceof Level level) {
            ObjanimTreeCollisionBridge.tickLevel(level);
        }
        // Debris, stun and migration ticks run after the tick's main work, and only on the server.
        if (e.getLevel() instanceof ServerLevel level) {
            ImpactDebris.tickLevel(level);
            BossStunManager.tick(level);
            TreeControllerMigration.tick(level);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load e) {
        // Only fully loaded LevelChunk instances are registered; other chunk types produce no
        // collision or migration entries.
        if (e.getChunk() instanceof LevelChunk chunk) {
            if (e.getLevel() instanceof Level level) {
                ObjanimTreeCollisionBridge.registerChunk(level, chunk);
                ObjanimPropCollisionBridge.registerChunk(level, chunk);
            }
            // Migration is queued only on the server, after the collision bridges have seen the
            // chunk.
            if (e.getLevel() instanceof ServerLevel serverLevel) {
                TreeControllerMigration.enqueue(serverLevel, chunk);
            }
        }
    }

    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload e) {
        if (e.getLevel() instanceof Level level) {
            if (e.getChunk() instanceof LevelChunk chunk) {
                ObjanimTreeCollisionBridge.removeChunk(level, chunk);
                // Migration state is dropped only for server levels, matching the server-only
                // enqueue on load.
                if (level instanceof ServerLevel serverLevel) {
                    TreeControllerMigration.unload(serverLevel, chunk);
                }
            }
            // Prop data is removed by chunk position outside the LevelChunk check, so it is
            // cleared for any chunk type that unloads.
            ObjanimPropCollisionBridge.removeChunk(level, e.getChunk().getPos());
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof Level level) {
            ObjanimTreeCollisionBridge.removeLevel(level);
            ObjanimPropCollisionBridge.removeLevel(level);
        }
        // Forgets all migration state for this server level so nothing survives the level unload.
        if (e.getLevel() instanceof ServerLevel level) {
            TreeControllerMigration.forget(level);
        }
    }
}
