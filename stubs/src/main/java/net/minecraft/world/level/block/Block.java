// Stand-in for Minecraft's class net.minecraft.world.level.block.Block: a block type with its states.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    /** setBlock flags: tell the neighbours, send to clients, keep the neighbours' shapes as they are. */
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_ALL = 3;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultState = stateDefinition.any();
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** A box given in sixteenths of a block, as block models write them. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The state a player's placement puts down, or null when it cannot be placed. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Puts {@code updated} in place of {@code old}; a state that became air breaks the block. */
    public static void updateOrDestroy(BlockState old, BlockState updated, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        // Unlike Minecraft, this breaks blocks on the client side too, always asks for drops and
        // hands flag 32 on to setBlock.
        if (updated == old) {
            return;
        }
        if (updated.isAir()) {
            level.destroyBlock(pos, true);
        } else {
            level.setBlock(pos, updated, flags, recursionLeft);
        }
    }

    @Override
    public Item asItem() {
        // A block with no item gives null here, where Minecraft gives air.
        return Item.BY_BLOCK.get(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
