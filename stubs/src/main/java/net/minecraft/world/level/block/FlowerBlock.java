// Stand-in for Minecraft's class net.minecraft.world.level.block.FlowerBlock: a one-block plant, with the effect
// it gives to suspicious stew.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerBlock extends BushBlock {
    public static final MapCodec<FlowerBlock> CODEC = simpleCodec(properties -> new FlowerBlock(MobEffects.MOVEMENT_SPEED, 0.0F, properties));
    private final Holder<MobEffect> suspiciousStewEffect;
    private final float suspiciousStewSeconds;

    public FlowerBlock(Holder<MobEffect> effect, float seconds, BlockBehaviour.Properties properties) {
        super(properties);
        this.suspiciousStewEffect = effect;
        this.suspiciousStewSeconds = seconds;
    }

    @Override
    public MapCodec<? extends FlowerBlock> codec() {
        return CODEC;
    }
}
