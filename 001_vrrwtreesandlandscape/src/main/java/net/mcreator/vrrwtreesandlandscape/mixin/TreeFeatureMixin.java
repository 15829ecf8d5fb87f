/*
 * Takes over vanilla tree feature placement when a feature uses vanilla trunk and foliage placers
 * and a vanilla log, placing a mod tree instead. The wood type comes from sampling the trunk
 * provider once. During chunk generation, a distribution check can veto the tree; after that,
 * bounds and soil checks decide whether TreeControllerPlacement is called. Every recognized config
 * has its vanilla placement cancelled, whether or not the mod tree is placed, while unrecognized
 * configs fall through to vanilla.
 */
package net.mcreator.vrrwtreesandlandscape.mixin;

import net.mcreator.vrrwtreesandlandscape.world.tree.TreeControllerPlacement;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeWorldgenDistribution;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces vanilla tree features built from vanilla logs and placers with a
 * placement through TreeControllerPlacement.
 */
@Mixin(TreeFeature.class)
public class TreeFeatureMixin {

    /**
     * Setting a return value cancels the vanilla method, so once a wood type is found, vanilla
     * never places its tree at this origin.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void vrrw$onPlace(FeaturePlaceContext<TreeConfiguration> context,
                              CallbackInfoReturnable<Boolean> cir) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        TreeConfiguration config = context.config();

        String woodType = getWoodTypeFromConfig(config, origin);
        if (woodType == null) return;

        // Distribution filtering applies only inside chunk-generation regions; other WorldGenLevel
        // kinds skip it and go straight to the bounds and soil checks.
        if (level instanceof WorldGenRegion) {
            if (!TreeWorldgenDistribution.shouldPlace(level, origin)) {
                cir.setReturnValue(false);
                return;
            }
        }

        int variantId = TreeControllerPlacement.variantFromPosition(origin);
        if (canPlaceCustomTree(level, origin, config, woodType)) {
            boolean result = TreeControllerPlacement.place(level, origin, woodType, variantId);
            cir.setReturnValue(result);
        } else {
            cir.setReturnValue(false);
        }
    }

    /**
     * Returns null for anything not fully vanilla: a placer class outside the vanilla packages, a
     * trunk block other than the eight vanilla logs, or any runtime exception while probing.
     */
    private String getWoodTypeFromConfig(TreeConfiguration config, BlockPos origin) {
        try {
            TrunkPlacer trunkPlacer = config.trunkPlacer;
            FoliagePlacer foliagePlacer = config.foliagePlacer;

            if (!trunkPlacer.getClass().getPackageName().equals("net.minecraft.world.level.levelgen.feature.trunkplacers")
                || !foliagePlacer.getClass().getPackageName().equals("net.minecraft.world.level.levelgen.feature.foliageplacers")) {
                return null;
            }

            // Seeded from the origin XORed with a fixed salt, so the probe is repeatable per
            // position and leaves the feature's own random source untouched.
            RandomSource probeRandom = RandomSource.create(origin.asLong() ^ 0x6a09e667f3bcc909L);
            // Only one sample is taken, so a provider that mixes blocks is classified by whichever
            // block it returns for this seed.
            Block trunkBlock = config.trunkProvider.getState(probeRandom, origin).getBlock();

            if (trunkBlock == Blocks.OAK_LOG) return "oak";
            if (trunkBlock == Blocks.BIRCH_LOG) return "birch";
            if (trunkBlock == Blocks.SPRUCE_LOG) return "spruce";
            if (trunkBlock == Blocks.JUNGLE_LOG) return "jungle";
            if (trunkBlock == Blocks.DARK_OAK_LOG) return "dark_oak";
            if (trunkBlock == Blocks.ACACIA_LOG) return "acacia";
            if (trunkBlock == Blocks.CHERRY_LOG) return "cherry";
            if (trunkBlock == Blocks.MANGROVE_LOG) return "mangrove";

            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private boolean canPlaceCustomTree(WorldGenLevel level, BlockPos origin,
                                        TreeConfiguration config, String woodType) {
        int minBuildY = level.getMinBuildHeight();
        int maxBuildY = level.getMaxBuildHeight();
        int visualHeight = getVisualHeight(woodType, config);

        // Rejects origins at or below the bottom limit and trees whose top would reach the build
        // limit; for example, origin y 310 with a max of 320 and height 12 gives 322, which is
        // rejected.
        if (origin.getY() <= minBuildY || origin.getY() + visualHeight >= maxBuildY) {
            return false;
        }

        boolean wideTrunk = requiresWideFootprint(config);
        // Wide trunks need a 2x2 patch of soil covering x to x+1 and z to z+1 under the origin;
        // other trunks need only the block directly below.
        int soilWidth = wideTrunk ? 2 : 1;
        for (int dx = 0; dx < soilWidth; dx++) {
            for (int dz = 0; dz < soilWidth; dz++) {
                BlockState below = level.getBlockState(origin.offset(dx, -1, dz));
                if (!isValidSoil(below, woodType)) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isValidSoil(BlockState state, String woodType) {
        // Any block in the dirt tag counts as soil, and mud also counts for mangrove.
        return state.is(BlockTags.DIRT)
                || (woodType.equals("mangrove") && state.is(Blocks.MUD));
    }

    private boolean requiresWideFootprint(TreeConfiguration config) {
        // Matched by substring of the trunk placer's simple class name, so any class whose name
        // contains Mega, Giant or DarkOak is treated as wide.
        String name = config.trunkPlacer.getClass().getSimpleName();
        return name.contains("Mega") || name.contains("Giant") || name.contains("DarkOak");
    }

    /**
     * Used only for the build-limit check: wide trunks use 24 whatever the wood, and oak or any
     * unlisted type falls to 8.
     */
    private int getVisualHeight(String woodType, TreeConfiguration config) {
        if (requiresWideFootprint(config)) return 24;
        return switch (woodType) {
            case "jungle" -> 16;
            case "spruce", "mangrove" -> 12;
            case "cherry" -> 10;
            case "birch", "dark_oak", "acacia" -> 9;
            default -> 8;
        };
    }
}
