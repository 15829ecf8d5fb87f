package net.mcreator.vrrwtreesandlandscape.combat;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Hand-free branch pickup.
 *
 * <p>A jumping player carrying nothing, with a log in reach above their head,
 * hangs off it: they stop moving (and stop gravity). After 2 seconds they
 * regain gravity and a dead branch lands in their inventory.</p>
 */
@EventBusSubscriber(modid = "vrrw_trees_and_landscape")
public final class BranchHangHandler {

    /** Hang range above the eyes, in blocks. */
    private static final int REACH_UP = 2;
    /** 2 seconds at 20 ticks/s. */
    private static final int HOLD_TICKS = 40;
    /** Swing speed in Hz — a lazy pendulum. */
    private static final float SWING_HZ = 0.6f;
    /** Swing amplitude in radians (~17 degrees). */
    public static final float SWING_AMPLITUDE = 0.3f;

    private BranchHangHandler() {}

    /** True if the player can hang: airborne, free hand, a log above the head. */
    public static boolean isHanging(Player player) {
        // A player standing on the ground or riding an entity can never hang.
        if (player == null || player.onGround() || player.isPassenger()) {
            return false;
        }
        if (!player.getMainHandItem().isEmpty()) {
            return false;
        }
        return branchAbove(player) != null;
    }

    /** First log above the player's head within hanging range, or null. */
    public static BlockPos branchAbove(Player player) {
        Level level = player.level();
        // Checks the blocks 1 and 2 above the block containing the eyes.
        BlockPos head = BlockPos.containing(player.getEyePosition(1.0f));
        for (int dy = 1; dy <= REACH_UP; dy++) {
            BlockPos candidate = head.above(dy);
            if (level.getBlockState(candidate).is(BlockTags.LOGS)) {
                return candidate;
            }
        }
        return null;
    }

    /** Roll angle (radians) at a given time. */
    public static float swingAngle(float timeSeconds) {
        // At 0.6 Hz one period is about 1.67 s. At t = 0.4167 s the angle reaches its peak of 0.3
        // rad.
        return (float) Math.sin(timeSeconds * SWING_HZ * 2.0 * Math.PI) * SWING_AMPLITUDE;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!TreeCommonConfig.BRANCH_SHAKE_ENABLED.get()) return;
        Player player = event.getEntity();
        // Landing is checked before the client-side return, so release also runs on the client.
        if (player.onGround()) {
            release(player);
            return;
        }
        Level level = player.level();
        // The hang timer and the branch reward are handled only on the server.
        if (level.isClientSide()) return;

        BlockPos branch = isHanging(player) ? branchAbove(player) : null;
        if (branch == null) {
            release(player);
            return;
        }

        // Ticks 1 to 39 freeze the player. Tick 40 freezes, then restores gravity and gives the
        // branch. Later ticks return early, so each hang yields one branch until the timer is
        // cleared by landing or by losing the log above.
        int held = HangState.advance(player);
        if (held > HOLD_TICKS) return;

        // Freeze in place: cancel gravity, freeze momentum, clear fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.setNoGravity(true);
        player.fallDistance = 0f;
        player.hasImpulse = true;

        if (held < HOLD_TICKS) return;

        // 2 seconds hanging: drop, restore gravity, receive a dead branch.
        // The timer stays set until landing so the player is not grabbed again mid-fall.
        player.setNoGravity(false);
        BranchShakeHandler.giveBranch(level, branch, player);
    }

    private static void release(Player player) {
        // Gravity is restored only if this handler held a timer, so a noGravity flag set elsewhere
        // is left alone.
        if (HangState.clear(player)) {
            player.setNoGravity(false);
        }
    }

    /** Per-player hang timer, weakly keyed like {@code BranchShakeHandler}. */
    private static final class HangState {
        /**
         * Weak keys let players that are no longer referenced drop out of the map.
         */
        private static final Map<Player, Integer> TICKS = new WeakHashMap<>();

        private static int advance(Player player) {
            int next = TICKS.getOrDefault(player, 0) + 1;
            TICKS.put(player, next);
            return next;
        }

        private static boolean clear(Player player) {
            return TICKS.remove(player) != null;
        }
    }
}
