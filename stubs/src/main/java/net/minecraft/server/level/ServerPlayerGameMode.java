// Stand-in for Minecraft's class net.minecraft.server.level.ServerPlayerGameMode: a player's game mode on the server
// and its use of items on blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** Changes the mode; false when it already was that mode. */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        return true;
    }

    /**
     * The player uses the stack on the block face the hit names: a block item places its block against that face
     * (spectators use nothing); other items do nothing on blocks here.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult) {
        // Only block items act here; Minecraft first lets the clicked block and the item's useOn
        // react.
        if (gameModeForPlayer == GameType.SPECTATOR || !(stack.getItem() instanceof BlockItem blockItem)) {
            return InteractionResult.PASS;
        }
        BlockPos target = hitResult.getBlockPos();
        if (!level.getBlockState(target).canBeReplaced()) {
            target = target.relative(hitResult.getDirection());
        }
        return blockItem.place(new BlockPlaceContext(level, target, hitResult.getDirection().getOpposite(),
                player.getDirection()));
    }
}
