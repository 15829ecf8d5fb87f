/*
 * Replaces vanilla tree growth for six sapling types with a single custom block. The injected code
 * runs before the rest of advanceTree and maps the sapling block to a custom block. When one is
 * found, it drives the sapling's own two-step stage itself, then cancels so the vanilla tree is
 * never generated. Unmapped saplings fall through to vanilla growth.
 */
package net.mcreator.vrrwtreesandlandscape.mixin;

import net.mcreator.vrrwtreesandlandscape.init.CustomBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SaplingBlock.class)
public class SaplingBlockMixin {

    @Inject(
            method = "advanceTree",
            at = @At("HEAD"),
            cancellable = true
    )
    private void vrrw$replaceVanillaTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random, CallbackInfo ci) {
        Block self = state.getBlock();
        Block treeToPlace = null;

        // -------------------------
        // Choose VRRW tree
        // -------------------------
        if (self == Blocks.OAK_SAPLING) {
            // Oak saplings pick one of two blocks with equal odds on each growth.
            treeToPlace = random.nextBoolean()
                    ? CustomBlocks.OAKTREE_1.get()
                    : CustomBlocks.OAKTREE_2.get();
        } else if (self == Blocks.BIRCH_SAPLING) {
            treeToPlace = CustomBlocks.BIRCH_TREE_1.get();
        } else if (self == Blocks.SPRUCE_SAPLING) {
            treeToPlace = CustomBlocks.SPRUCE_TREE_1.get();
        } else if (self == Blocks.JUNGLE_SAPLING) {
            treeToPlace = CustomBlocks.JUNGLE_TREE_1.get();
        } else if (self == Blocks.DARK_OAK_SAPLING) {
            treeToPlace = CustomBlocks.DARKOAK_TREE_1.get();
        } else if (self == Blocks.ACACIA_SAPLING) {
            treeToPlace = CustomBlocks.ACACCIA_TREE_1.get();
        }

        if (treeToPlace != null) {
            // Staged growth support (0 → 1 → replace)
            if (state.getValue(SaplingBlock.STAGE) == 0) {
                // The first growth only advances STAGE from 0 to 1, using flag 4, which neither
                // updates neighbours nor syncs clients; the block stays a sapling.
                level.setBlock(pos, state.cycle(SaplingBlock.STAGE), 4);
            } else {
                // A sapling already at stage 1 is cleared, then the custom block's default state
                // is placed with flag 3 (neighbour update plus client sync).
                level.removeBlock(pos, false);
                level.setBlock(pos, treeToPlace.defaultBlockState(), 3);
            }

            // Prevent vanilla tree generation
            ci.cancel();
        }
    }
}
