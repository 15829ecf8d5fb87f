/*
 * Server-side handling of left-click events on logs. With an empty main hand, START events on the
 * same position in consecutive game ticks build a hold count, with swing, particle and sound
 * feedback every few counts. Reaching REQUIRED_HOLD_TICKS puts one drybranch_1 item into the
 * player's inventory. Per-player progress lives in a weak map and is discarded when the hand holds
 * something, the block is not a log, or a non-START action arrives. giveBranch exposes the same
 * drop to BranchHangHandler. Nothing happens when the config switch is off or on the client.
 */
package net.mcreator.vrrwtreesandlandscape.combat;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Bare-hand branch pickup from logs.
 *
 * <p>Holding left-click on a log with an empty hand shakes a dead branch free
 * into the player's inventory.</p>
 */
@EventBusSubscriber(modid = "vrrw_trees_and_landscape")
public final class BranchShakeHandler {
    /** Uninterrupted hold required to shake a branch free, in world ticks. */
    private static final int REQUIRED_HOLD_TICKS = 20;
    /**
     * Feedback plays on counts divisible by this, so at 5, 10 and 15 of a 20-count hold.
     */
    private static final int SWING_INTERVAL_TICKS = 5;

    /**
     * Weak keys let a Player object be collected without an explicit removal here.
     */
    private static final Map<Player, Progress> PROGRESS = new WeakHashMap<>();

    private BranchShakeHandler() {
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!TreeCommonConfig.BRANCH_SHAKE_ENABLED.get()) return;

        Level level = event.getLevel();
        if (level.isClientSide()) return;

        Player player = event.getEntity();
        // Any non-START action ends the hold. A branch still drops if the stored hold was on this
        // position, enough game time has passed since its last counted tick, the hand is empty and
        // the block is still a log.
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            Progress held = PROGRESS.remove(player);
            BlockPos heldPos = event.getPos();
            if (held != null && held.pos.equals(heldPos)
                    && level.getGameTime() - held.lastTick >= REQUIRED_HOLD_TICKS
                    && player.getMainHandItem().isEmpty()
                    && carriesBranches(level.getBlockState(heldPos))) {
                dropBranch(level, heldPos, player);
            }
            return;
        }
        if (!player.getMainHandItem().isEmpty()) {
            PROGRESS.remove(player);
            return;
        }

        BlockPos pos = event.getPos();
        if (!carriesBranches(level.getBlockState(pos))) {
            PROGRESS.remove(player);
            return;
        }

        Progress progress = PROGRESS.get(player);
        long now = level.getGameTime();
        if (progress != null && progress.continues(pos, now)) {
            progress.ticks++;
            progress.lastTick = now;
            if (progress.ticks < REQUIRED_HOLD_TICKS) {
                showPulling(level, pos, player, progress.ticks);
                return;
            }
            PROGRESS.remove(player);
            dropBranch(level, pos, player);
            return;
        }

        PROGRESS.put(player, new Progress(pos, now));
    }

    private static void showPulling(Level level, BlockPos pos, Player player, int ticks) {
        if (ticks % SWING_INTERVAL_TICKS != 0) return;
        player.swing(InteractionHand.MAIN_HAND, true);
        // Particles and sound play only on a ServerLevel, while the swing above runs regardless.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(pos)),
                    pos.getX() + 0.5D, pos.getY() + 0.9D, pos.getZ() + 0.5D,
                    3, 0.25D, 0.1D, 0.25D, 0.0D);
            level.playSound(null, pos, SoundEvents.VINE_STEP, SoundSource.BLOCKS, 0.5f, 0.8f);
        }
    }

    /** Only logs carry branches. */
    private static boolean carriesBranches(BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    /** Hand a dead branch directly to a player. Shared with {@link BranchHangHandler}. */
    static void giveBranch(Level level, BlockPos pos, Player player) {
        dropBranch(level, pos, player);
    }

    private static void dropBranch(Level level, BlockPos pos, Player player) {
        ItemStack branch = branchStack();
        // An empty stack means the branch item is not registered, so both the inventory insert and
        // the sound are skipped.
        if (branch.isEmpty()) return;
        player.getInventory().placeItemBackInInventory(branch);
        level.playSound(null, pos, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.8f, 1.1f);
    }

    /**
     * One grade of dead branch for every species, resolved by ID; empty if the
     * branch item is not present.
     */
    private static ItemStack branchStack() {
        // The lookup repeats on every drop, and both a null result and the air item are treated as
        // absent.
        Item item = BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "drybranch_1"));
        return (item == null || item == Blocks.AIR.asItem()) ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** Per-player hold state on a single block. */
    private static final class Progress {
        private final BlockPos pos;
        private int ticks;
        private long lastTick;

        private Progress(BlockPos pos, long tick) {
            // Stored immutable because the event position may be a mutable BlockPos that changes
            // later.
            this.pos = pos.immutable();
            this.ticks = 1;
            this.lastTick = tick;
        }

        private boolean continues(BlockPos candidate, long tick) {
            // A hold continues only on the same position, with at most one game tick since the
            // last counted START.
            return this.pos.equals(candidate) && tick - this.lastTick <= 1L;
        }
    }
}
