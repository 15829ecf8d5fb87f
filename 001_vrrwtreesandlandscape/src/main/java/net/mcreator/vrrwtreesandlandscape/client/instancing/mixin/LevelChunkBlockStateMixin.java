/*
 * Pushes block changes in the client's current level out to the mod's render caches: effect-block
 * discovery, horizon shadows, tree silhouette shadows and procedural grass. The hook runs at the
 * return of LevelChunk.setBlockState, after vanilla has committed the change, and uses the
 * returned value as the previous state.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.EffectBlockDiscovery;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ProceduralGrassRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TerrainHorizonShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSilhouetteShadowRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class LevelChunkBlockStateMixin {
    @Inject(
            method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"))
    private void vrrw$trackEffectBlockMutation(BlockPos pos, BlockState newState, boolean isMoving, CallbackInfoReturnable<BlockState> cir) {
        // The cast through Object is the standard Mixin way to reach the target LevelChunk
        // instance from inside the mixin class.
        LevelChunk chunk = (LevelChunk) (Object) this;
        // Only mutations of the client's own level may reach client render state.
        if (!(chunk.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) return;
        // setBlockState returns the state it replaced. A null return skips all four notifications,
        // so only calls that report a previous state reach the caches.
        BlockState oldState = cir.getReturnValue();
        if (oldState != null) {
            // One committed mutation fans out to every client render cache.
            EffectBlockDiscovery.onClientBlockStateChanged(chunk, pos, oldState, newState);
            TerrainHorizonShadowSystem.onBlockStateChanged(chunk, pos);
            TreeSilhouetteShadowRenderer.onTerrainChanged(pos);
            ProceduralGrassRenderer.onClientBlockStateChanged(chunk, pos, oldState, newState);
        }
    }
}
