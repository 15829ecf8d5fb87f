// Stand-in for Minecraft's class net.minecraft.server.level.ServerPlayer: a player on the server. Its own
// client moves it (the server does not), so it stands where it was put, on the ground if a block is under it.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        setOnGround(standsOnBlock());
    }

    /** Whether a block's collision lies right under the feet, as the client reports it. */
    public boolean standsOnBlock() {
        AABB feet = getBoundingBox();
        AABB below = new AABB(feet.minX, feet.minY - 0.01, feet.minZ, feet.maxX, feet.minY, feet.maxZ);
        for (int x = (int) Math.floor(below.minX); x <= (int) Math.floor(below.maxX); x++) {
            for (int z = (int) Math.floor(below.minZ); z <= (int) Math.floor(below.maxZ); z++) {
                int y = (int) Math.floor(below.minY);
                net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                for (AABB box : level().getBlockState(pos).getCollisionShape(level(), pos).toAabbs()) {
                    if (box.move(x, y, z).intersects(below)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public ServerLevel serverLevel() {
        return level();
    }

    public boolean setGameMode(net.minecraft.world.level.GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    /** Moves the player there, looking the given way; this host has the overworld only. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Throws for another level, while Minecraft's teleportTo moves the player across
        // dimensions.
        if (level != level()) {
            throw new IllegalArgumentException("This host has one level");
        }
        setYRot(yRot);
        setXRot(xRot);
        teleportTo(x, y, z);
    }
}
