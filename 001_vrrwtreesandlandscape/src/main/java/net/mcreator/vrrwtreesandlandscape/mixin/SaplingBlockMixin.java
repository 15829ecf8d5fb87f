/*
 * Cancels vanilla growth steps for eight vanilla saplings and sends mature ones into the mod's
 * tree placement, with a wood-type name and a random variant. Any sapling not in the mapping falls
 * through to vanilla growth untouched.
 */
package net.mcreator.vrrwtreesandlandscape.mixin;

import net.mcreator.vrrwtreesandlandscape.world.tree.TreeControllerPlacement;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces vanilla sapling growth for the eight vanilla saplings with a
 * placement through TreeControllerPlacement.
 */
@Mixin(SaplingBlock.class)
public class SaplingBlockMixin {

    /**
     * Runs at the head of each growth step and cancels it for the mapped saplings, so vanilla
     * never builds its own tree for them.
     */
    @Inject(method = "advanceTree", at = @At("HEAD"), cancellable = true)
    private void vrrw$replaceVanillaTree(ServerLevel level, BlockPos pos, BlockState state,
                                          RandomSource random, CallbackInfo ci) {
        Block self = state.getBlock();
        String woodType = null;
        if (self == Blocks.OAK_SAPLING) woodType = "oak";
        else if (self == Blocks.BIRCH_SAPLING) woodType = "birch";
        else if (self == Blocks.SPRUCE_SAPLING) woodType = "spruce";
        else if (self == Blocks.JUNGLE_SAPLING) woodType = "jungle";
        else if (self == Blocks.DARK_OAK_SAPLING) woodType = "dark_oak";
        else if (self == Blocks.ACACIA_SAPLING) woodType = "acacia";
        else if (self == Blocks.CHERRY_SAPLING) woodType = "cherry";
        else if (self == Blocks.MANGROVE_PROPAGULE) woodType = "mangrove";

        // Unmapped saplings keep vanilla growth because the callback is left uncancelled.
        if (woodType == null) return;

        // Keeps the two-step growth: a stage-0 sapling only advances to stage 1, and the tree is
        // placed on the following growth step.
        if (state.getValue(SaplingBlock.STAGE) == 0) {
            level.setBlock(pos, state.cycle(SaplingBlock.STAGE), 4);
        } else {
            // The variant is drawn uniformly from 0 to 7 here, while worldgen takes it from the
            // origin position.
            int variantId = random.nextInt(8);
            TreeControllerPlacement.place(level, pos, woodType, variantId);
        }
        ci.cancel();
    }
}
