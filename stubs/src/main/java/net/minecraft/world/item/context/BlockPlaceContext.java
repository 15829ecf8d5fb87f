// Stand-in for Minecraft's class net.minecraft.world.item.context.BlockPlaceContext: a player placing a block
// at a position while looking in a direction.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final BlockPos pos;
    private final Direction lookingDirection;
    private final Direction horizontalDirection;

    /** {@code looking}: where the player looks; when that is up or down, the player's body faces {@code horizontal}. */
    public BlockPlaceContext(Level level, BlockPos pos, Direction looking, Direction horizontal) {
        this.level = level;
        this.pos = pos;
        this.lookingDirection = looking;
        this.horizontalDirection = horizontal;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getClickedPos() {
        return pos;
    }

    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }

    public Direction getNearestLookingDirection() {
        return lookingDirection;
    }

    /** Whether the block now at the position may be replaced by the placed one. */
    public boolean canPlace() {
        // The state is asked without this context; Minecraft passes the context, so blocks such as
        // slabs can accept a merging placement.
        return level.getBlockState(pos).canBeReplaced();
    }
}
