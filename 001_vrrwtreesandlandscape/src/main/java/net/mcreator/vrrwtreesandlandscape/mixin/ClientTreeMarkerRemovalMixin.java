/*
 * Hooks the start of chunk block-state changes on the client to keep tree bookkeeping in step with
 * what is placed or removed. Before the new state is written, it reads the outgoing block. An
 * incoming tree marker is queued with the chunk scanner and registered with the collision bridge.
 * Replacing a marker removes its collision entry, and replacing a registered root or segment with
 * a non-segment block drops it from the position registry. Running at the head matters because the
 * old block is still readable there.
 */
package net.mcreator.vrrwtreesandlandscape.mixin;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.block.TreeSegmentBlock;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeChunkScanner;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry;
import net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class ClientTreeMarkerRemovalMixin {

	/**
	 * Read once at class load from a JVM system property; when it is false, every logging branch
	 * is skipped.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("vrrw.treeDebug");
	private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-TreeUnregister");

	/**
	 * Shadowed so the injected code can reach the owning level and check whether it is the client.
	 */
	@Shadow @Final
	Level level;

	/**
	 * Updates client-side tree registrations before the block state is swapped:
	 * incoming markers are queued and registered, replaced tree parts are unregistered.
	 */
	@Inject(method = "setBlockState(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"))
	private void vrrw$unregisterReplacedTreeParts(BlockPos pos, BlockState state, boolean isMoving, CallbackInfoReturnable<BlockState> cir) {
		
		// Client side only
		if (!this.level.isClientSide) return;

		// Still the old state, since the injection runs before the chunk writes the new one.
		BlockState outgoingState = this.level.getBlockState(pos);
		Block outgoing = outgoingState.getBlock();
		Block incoming = state.getBlock();

		if (DEBUG) {
			if (outgoing instanceof TreeMarkerBlock || outgoing instanceof TreeSegmentBlock) {
				LOGGER.info("[TreeChange] {} {} -> {} (registered={})",
						pos,
						BuiltInRegistries.BLOCK.getKey(outgoing),
						BuiltInRegistries.BLOCK.getKey(incoming),
						TreePositionRegistry.isTreeRegistered(pos));
			}
		}

		if (incoming instanceof TreeMarkerBlock) {
			// Block states are shared instances, so identity equality means the same marker state
			// is being set again, and registration is not repeated.
			if (outgoingState == state) return;

			TreeChunkScanner.queueMarkerRegistration(pos);
			ObjanimTreeCollisionBridge.registerTree(level, pos, state);
			// Returns so the removal steps below never run for an incoming marker, even when it
			// replaces another marker.
			return;
		}

		if (outgoing instanceof TreeMarkerBlock) {
			ObjanimTreeCollisionBridge.removeTree(level, pos);
		}

		// A segment taking the place keeps any existing root or segment registration at this
		// position.
		if (incoming instanceof TreeSegmentBlock) return;

		// A root registration takes precedence; only positions that are not roots are checked for
		// a segment root.
		if (TreePositionRegistry.isTreeRegistered(pos)) {
			TreePositionRegistry.unregisterTree(pos);
			if (DEBUG) LOGGER.info("[TreeUnregister] root {} -> {}", pos, BuiltInRegistries.BLOCK.getKey(incoming));
		} else if (TreePositionRegistry.getSegmentRoot(pos) != null) {
			TreePositionRegistry.unregisterSegment(pos);
		}
	}
}
