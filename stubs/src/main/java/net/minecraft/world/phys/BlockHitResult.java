// Stand-in for Minecraft's class net.minecraft.world.phys.BlockHitResult: a block was hit, or nothing was.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final Direction direction;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(location, direction, blockPos, inside, false);
    }

    /**
     * Drops inside, which Minecraft keeps for isInside.
     */
    private BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside, boolean miss) {
        super(location);
        this.blockPos = blockPos;
        this.direction = direction;
        this.miss = miss;
    }

    /** A hit on the face of the block nearest to the point. */
    public BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss) {
        this(location, faceAt(location, blockPos), blockPos, false, miss);
    }

    private static Direction faceAt(Vec3 location, BlockPos pos) {
        double dx = location.x - (pos.getX() + 0.5);
        double dy = location.y - (pos.getY() + 0.5);
        double dz = location.z - (pos.getZ() + 0.5);
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        if (ax >= ay && ax >= az) return dx > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return dy > 0 ? Direction.UP : Direction.DOWN;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * Minecraft's miss takes the face; here faceAt picks it, so (3.9, 0.6, 0.5) at block (3, 0, 0)
     * gives EAST.
     */
    public static BlockHitResult miss(Vec3 location, BlockPos blockPos) {
        return new BlockHitResult(location, blockPos, true);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
