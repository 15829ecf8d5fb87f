// Stand-in for Minecraft's class net.minecraft.world.level.block.FlowerBlock: a one-block plant, with the effect
// it gives to suspicious stew.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FlowerBlock extends BushBlock {
    public static final MapCodec<FlowerBlock> CODEC = simpleCodec(properties -> new FlowerBlock(MobEffects.MOVEMENT_SPEED, 0.0F, properties));
    private final Holder<MobEffect> suspiciousStewEffect;
    private final float suspiciousStewSeconds;

    public FlowerBlock(Holder<MobEffect> effect, float seconds, BlockBehaviour.Properties properties) {
        super(properties);
        this.suspiciousStewEffect = effect;
        this.suspiciousStewSeconds = seconds;
    }

    /** A flower's outline: a small box in the middle of its space. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Never shifted here; Minecraft moves a flower's shape by the position's random offset.
        return box(5.0, 0.0, 5.0, 11.0, 10.0, 11.0);
    }

    @Override
    public MapCodec<? extends FlowerBlock> codec() {
        return CODEC;
    }
}
