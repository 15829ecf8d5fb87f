/*
 * Keeps the fire and cobweb registries in step with client block states: single-block changes
 * register or unregister the changed position, and a newly loaded client chunk is scanned section
 * by section for fire, soul fire and cobweb. FireBlockRegistry.register drops positions in chunks
 * it has not been told are loaded, so a chunk's fires are only recorded if
 * FireBlockRegistry.onChunkLoad ran for that chunk before the scan or change.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Discovers only the replacement blocks that the lifecycle runtimes render. */
public final class EffectBlockDiscovery {
    private static final Predicate<BlockState> HAS_FIRE = EffectBlockDiscovery::isFireEffect;
    /**
     * Serves only as a palette pre-check for whole sections in scanLoadedChunk; the per-block loop
     * still tests each block itself.
     */
    private static final Predicate<BlockState> HAS_EFFECT = HAS_FIRE.or(state -> state.getBlock() == Blocks.COBWEB);

    private EffectBlockDiscovery() {
    }

    public static void onClientBlockStateChanged(
            LevelChunk chunk, BlockPos position,
            BlockState oldState, BlockState newState) {
        // Any null argument turns the change into a no-op rather than a partial update.
        if (chunk == null || position == null || oldState == null || newState == null) {
            return;
        }

        Block oldBlock = oldState.getBlock();
        Block newBlock = newState.getBlock();
        // The new block is tested first, so fire turning into soul fire re-registers with the new
        // kind; only a change away from both fire kinds unregisters.
        if (newBlock == Blocks.FIRE || newBlock == Blocks.SOUL_FIRE) {
            FireBlockRegistry.register(position, newBlock == Blocks.SOUL_FIRE);
        } else if (oldBlock == Blocks.FIRE || oldBlock == Blocks.SOUL_FIRE) {
            FireBlockRegistry.unregister(position);
        }

        // A cobweb replaced by a cobweb state is registered again rather than skipped.
        if (newBlock == Blocks.COBWEB) {
            CobwebBlockRegistry.register(position);
        } else if (oldBlock == Blocks.COBWEB && newBlock != Blocks.COBWEB) {
            CobwebBlockRegistry.unregister(position);
        } else if (oldBlock != Blocks.COBWEB && newBlock != Blocks.COBWEB && !oldState.equals(newState)) {
            // An anchor can disappear or a barrier can appear adjacent to an existing web, so the
            // web anchors cannot be derived from the changed position alone.
            CobwebClusterRenderer.onPotentialAnchorChanged(chunk.getLevel(), position, oldState, newState);
        }
    }

    public static void scanLoadedChunk(LevelChunk chunk) {
        // Only chunks of client-side levels are scanned.
        if (chunk == null || !chunk.getLevel().isClientSide()) {
            return;
        }

        ChunkPos chunkPos = chunk.getPos();
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        LevelChunkSection[] sections = chunk.getSections();
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // A section is skipped when it is empty or its palette rules out every fire and cobweb
            // state; a true maybeHas result still needs the block-by-block check below.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(HAS_EFFECT)) {
                continue;
            }

            // Converts the section index to the section's lowest block Y; for example, section Y
            // -4 gives minY -64.
            int minY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(sectionIndex));
            for (int localY = 0; localY < 16; localY++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    for (int localX = 0; localX < 16; localX++) {
                        BlockState state = section.getBlockState(localX, localY, localZ);
                        Block block = state.getBlock();
                        if (block == Blocks.FIRE || block == Blocks.SOUL_FIRE) {
                            // The mutable position is set only on a match;
                            // FireBlockRegistry.register stores an immutable copy, so reusing one
                            // object across fire registrations does not alias stored keys.
                            mutablePos.set(minX + localX, minY + localY, minZ + localZ);
                            FireBlockRegistry.register(mutablePos, block == Blocks.SOUL_FIRE);
                        } else if (block == Blocks.COBWEB) {
                            mutablePos.set(minX + localX, minY + localY, minZ + localZ);
                            CobwebBlockRegistry.register(mutablePos);
                        }
                    }
                }
            }
        }
    }

    private static boolean isFireEffect(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.FIRE || block == Blocks.SOUL_FIRE;
    }
}
