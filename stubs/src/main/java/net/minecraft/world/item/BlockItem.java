// Stand-in for Minecraft's class net.minecraft.world.item.BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    /** setBlock flags of a player's placement: neighbours, clients, and re-render at once. */
    private static final int PLACE_FLAGS = 11;
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** A player places the block: the target must be replaceable, the state found, and the block able to stand there. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !state.canSurvive(context.getLevel(), context.getClickedPos())) {
            return InteractionResult.FAIL;
        }
        // The stack is not shrunk here; Minecraft uses one item outside creative.
        context.getLevel().setBlock(context.getClickedPos(), state, PLACE_FLAGS);
        return InteractionResult.SUCCESS;
    }
}
