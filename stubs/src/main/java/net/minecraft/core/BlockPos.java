// Stand-in for Minecraft's class net.minecraft.core.BlockPos: a block's integer position.
package net.minecraft.core;

/**
 * Unlike the game's BlockPos, this class does not extend Vec3i, so it cannot be passed where a
 * Vec3i is wanted.
 */
public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The block the point lies in. */
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(net.minecraft.world.phys.Vec3 point) {
        return containing(point.x, point.y, point.z);
    }

    public BlockPos offset(BlockPos by) {
        return offset(by.x, by.y, by.z);
    }

    public BlockPos subtract(BlockPos by) {
        return offset(-by.x, -by.y, -by.z);
    }

    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    /** The position packed in one long: 26 bits of x, 26 of z, 12 of y. */
    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    /** The position a long made by {@link #asLong()} holds. */
    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos above() {
        return offset(0, 1, 0);
    }

    public BlockPos below() {
        return offset(0, -1, 0);
    }

    public BlockPos immutable() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    /**
     * This stub's MutableBlockPos has only set and immutable, without the game's move and
     * offset-setting methods.
     */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }

    public static long asLong(int x, int y, int z) {
        return new BlockPos(x, y, z).asLong();
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos below(int n) {
        return offset(0, -n, 0);
    }

    public BlockPos north() {
        return offset(0, 0, -1);
    }

    public BlockPos south() {
        return offset(0, 0, 1);
    }

    public BlockPos west() {
        return offset(-1, 0, 0);
    }

    public BlockPos east() {
        return offset(1, 0, 0);
    }

    public BlockPos north(int n) {
        return offset(0, 0, -n);
    }

    public BlockPos south(int n) {
        return offset(0, 0, n);
    }

    public BlockPos west(int n) {
        return offset(-n, 0, 0);
    }

    public BlockPos east(int n) {
        return offset(n, 0, 0);
    }

    /** Every position of the box between the two corners, x fastest, then y, then z. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        int minX = Math.min(first.x, second.x), minY = Math.min(first.y, second.y), minZ = Math.min(first.z, second.z);
        int maxX = Math.max(first.x, second.x), maxY = Math.max(first.y, second.y), maxZ = Math.max(first.z, second.z);
        // All positions are built at once as distinct objects; the game yields one
        // MutableBlockPos, changed on each step, so code that keeps positions without calling
        // immutable() works here but not in the game.
        java.util.List<BlockPos> positions = new java.util.ArrayList<>();
        for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++)
                for (int x = minX; x <= maxX; x++)
                    positions.add(new BlockPos(x, y, z));
        return positions;
    }
}
