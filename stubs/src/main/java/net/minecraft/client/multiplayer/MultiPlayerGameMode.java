// Stand-in for Minecraft's class net.minecraft.client.multiplayer.MultiPlayerGameMode: the local player's game mode
// as the client knows it.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;
    private net.minecraft.core.BlockPos destroyBlockPos;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    /** The player starts breaking the block; false when there is none or the mode may not break blocks. */
    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        // Minecraft lets adventure mode break blocks its tool allows; this stub never does.
        if (localPlayerMode == GameType.SPECTATOR || localPlayerMode == GameType.ADVENTURE) {
            return false;
        }
        destroyBlockPos = pos.immutable();
        return true;
    }

    public void stopDestroyBlock() {
        destroyBlockPos = null;
    }
}
