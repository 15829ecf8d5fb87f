// Stand-in for Minecraft's class net.minecraft.world.level.block.state.BlockState: one state of a block, that
// is, one combination of its property values; it passes the game's questions on to its block.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(net.minecraft.tags.TagKey<Block> tag) {
        return ((net.minecraft.core.MappedRegistry<Block>) BuiltInRegistries.BLOCK).isInTag(tag, owner);
    }

    public boolean isAir() {
        return owner.properties.isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties.replaceable;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        BlockState state = owner.getStateDefinition().state(changed);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        return state;
    }

    /** The state with the property's next value (after the last comes the first). */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        java.util.List<T> values = java.util.List.copyOf(property.getPossibleValues());
        return setValue(property, values.get((values.indexOf(getValue(property)) + 1) % values.size()));
    }

    public void onPlace(net.minecraft.world.level.Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    /** Tells the six neighbours that this state now stands at {@code pos}; each may change or break. */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        // Visits the sides in Direction order; Minecraft uses west, east, north, south, down, up.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = level.getBlockState(neighborPos);
            BlockState updated = neighbor.updateShape(direction.getOpposite(), this, level, neighborPos, pos);
            Block.updateOrDestroy(neighbor, updated, level, neighborPos, flags, recursionLeft);
        }
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** Rebuilds the state's shape cache; this host caches no shapes, so each question goes to the block. */
    public void initCache() {
    }

    public net.minecraft.world.level.block.RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    /** How long the block takes to break; negative for a block that can't be broken. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties.destroyTime;
    }

    public boolean hasBlockEntity() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    @Override
    public String toString() {
        // Starts with the registry key alone; Minecraft's starts with the block's toString, as
        // Block{minecraft:stone}.
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(owner));
        if (values.isEmpty()) {
            return id;
        }
        return id + owner.getStateDefinition().getProperties().stream()
                .map(property -> property.getName() + "=" + name(property))
                .collect(Collectors.joining(",", "[", "]"));
    }

    private <T extends Comparable<T>> String name(Property<T> property) {
        return property.getName(getValue(property));
    }

    /** It stops entities: it has collision. */
    public boolean blocksMotion() {
        return owner.properties.hasCollision;
    }

    public boolean canOcclude() {
        return owner.properties.canOcclude;
    }

    /** It hides its neighbours' faces: it occludes and fills its whole block. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return canOcclude() && getShape(level, pos).equals(net.minecraft.world.phys.shapes.Shapes.block());
    }

    /** Its collision covers the whole face (a full block's does). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores the face and compares the whole collision shape; Minecraft checks the support
        // shape of that face only.
        return getCollisionShape(level, pos).equals(net.minecraft.world.phys.shapes.Shapes.block());
    }

    public int getLightEmission() {
        return owner.properties.lightEmission.applyAsInt(this);
    }

    /** How far its model is moved off the block's centre; this host's blocks have no random offsets. */
    public net.minecraft.world.phys.Vec3 getOffset(BlockGetter level, BlockPos pos) {
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    /** The seed of the random that picks the model's variant at the position. */
    public long getSeed(BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    public net.minecraft.core.Holder<Block> getBlockHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner);
    }
}
