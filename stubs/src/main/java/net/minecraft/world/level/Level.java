// Stand-in for Minecraft's class net.minecraft.world.level.Level: a level that holds its blocks in a map
// (absent positions are air) and updates neighbours' shapes on changes as the game does.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Fluid ticks asked for; this host runs no fluid ticks. */
    private final List<FluidTick> fluidTicks = new ArrayList<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private long gameTime;
    private long dayTime;
    private float oRainLevel;
    private float rainLevel;
    private float oThunderLevel;
    private float thunderLevel;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    public final RandomSource random = RandomSource.create();

    private record FluidTick(BlockPos pos, Fluid fluid, int delay) {
    }

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** Adds the entity to the level; it ticks from the next tick on. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** The entities in the level, removed ones dropped. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    /** The entities but {@code except} whose box meets {@code area} and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getEntities(null, area, type::isInstance)) {
            if (filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    /** Plays a sound for the players near it but {@code except}; this host has no one to hear it. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** One tick of the level's clock. */
    public void advanceGameTime() {
        gameTime++;
    }

    /** The time of day in ticks (24000 a day), as the day-light cycle advances it. */
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The sun's angle as a fraction of a full turn: 0 at noon, 0.5 at midnight. */
    public float getTimeOfDay(float partialTick) {
        // A straight share of the day here; Minecraft bends it with a cosine, so times between
        // noon and midnight differ.
        double days = (dayTime + partialTick) / 24000.0 - 0.25;
        return (float) (days - Math.floor(days));
    }

    /** How hard it rains, 0 to 1, between the last tick's and this tick's level. */
    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    /**
     * Unlike Minecraft, the level is not clamped to 0 to 1.
     */
    public void setRainLevel(float level) {
        this.oRainLevel = level;
        this.rainLevel = level;
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    /**
     * Not clamped to 0 to 1, unlike Minecraft.
     */
    public void setThunderLevel(float level) {
        this.oThunderLevel = level;
        this.thunderLevel = level;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    /**
     * The light at the position. This host has no light engine: the sky lights a place fully when no block stands
     * above it, and blocks give no light.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            if (blocks.containsKey(new BlockPos(pos.getX(), y, pos.getZ()))) {
                return 0;
            }
        }
        return 15;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Unlike Minecraft, a position outside the build height is still stored.
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        }
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
        }
        net.minecraft.world.level.chunk.LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            chunk.setBlockState(pos, state, false);
        } else {
            storeBlockState(pos, state);
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, false);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0 && !isClientSide) {
            sendBlockUpdated(pos, old, state, flags);
        }
        // The UPDATE_NEIGHBORS flag tells no neighbour here, where Minecraft updates the
        // neighbours.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            state.updateNeighbourShapes(this, pos, flags & ~(Block.UPDATE_NEIGHBORS | 32), recursionLeft - 1);
        }
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Tells the clients the block changed; a level of no server has none (see ServerLevel). */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Breaks the block (its drops are not spawned: this host has no item entities). */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        // Always leaves air; Minecraft puts the block's fluid, such as a waterlogged block's
        // water, in its place.
        return !getBlockState(pos).isAir() && setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.add(new FluidTick(pos.immutable(), fluid, delay));
    }

    public long dayTime() {
        return getDayTime();
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.BUILTIN;
    }

    /** This host's world is all plains. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomes = registryAccess().registryOrThrow(Registries.BIOME);
        return biomes.wrapAsHolder(biomes.get(net.minecraft.world.level.biome.Biomes.PLAINS.location()));
    }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        return net.minecraft.world.level.dimension.DimensionType.OVERWORLD;
    }

    public int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    /** One past the top section. */
    public int getMaxSection() {
        return ((getMaxBuildHeight() - 1) >> 4) + 1;
    }

    /** The lowest y above the column's top block of the kind. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    public void removeBlockEntity(BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    public List<Entity> getEntities(Entity except, AABB area) {
        return getEntities(except, area, entity -> true);
    }

    /** Whether the state could stand at the position without meeting an entity that blocks building. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        for (AABB box : state.getCollisionShape(this, pos, context).toAabbs()) {
            AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            for (Entity entity : getEntities(null, placed, entity -> entity.blocksBuilding)) {
                return false;
            }
        }
        return true;
    }

    /** Keeps the state at the position in the level's block map (air is kept as no entry). */
    public void storeBlockState(BlockPos pos, BlockState state) {
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos.immutable(), state);
        }
    }
}
