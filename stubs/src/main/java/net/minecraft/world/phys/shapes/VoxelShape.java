// Stand-in for Minecraft's class net.minecraft.world.phys.shapes.VoxelShape: a block-local shape, held as the
// boxes it is the union of.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    /**
     * Boxes stay as given, overlapping or split, until optimize, while Minecraft holds a voxel
     * grid and toAabbs rebuilds boxes from it.
     */
    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** Merges boxes that together make one box, until none do. */
    public VoxelShape optimize() {
        java.util.ArrayList<AABB> merged = new java.util.ArrayList<>(boxes);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < merged.size() && !changed; i++) {
                for (int j = i + 1; j < merged.size() && !changed; j++) {
                    AABB joined = join(merged.get(i), merged.get(j));
                    if (joined != null) {
                        merged.set(i, joined);
                        merged.remove(j);
                        changed = true;
                    }
                }
            }
        }
        return new VoxelShape(merged);
    }

    /** The box two boxes make together when they share a whole face, else null. */
    private static AABB join(AABB a, AABB b) {
        boolean sameX = a.minX == b.minX && a.maxX == b.maxX;
        boolean sameY = a.minY == b.minY && a.maxY == b.maxY;
        boolean sameZ = a.minZ == b.minZ && a.maxZ == b.maxZ;
        boolean touchX = a.maxX == b.minX || b.maxX == a.minX;
        boolean touchY = a.maxY == b.minY || b.maxY == a.minY;
        boolean touchZ = a.maxZ == b.minZ || b.maxZ == a.minZ;
        if ((sameY && sameZ && touchX) || (sameX && sameZ && touchY) || (sameX && sameY && touchZ)) {
            return new AABB(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.min(a.minZ, b.minZ),
                    Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.max(a.maxZ, b.maxZ));
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoxelShape other && other.boxes.equals(boxes);
    }

    @Override
    public int hashCode() {
        return boxes.hashCode();
    }

    @Override
    public String toString() {
        return boxes.isEmpty() ? "empty" : boxes.toString();
    }

    /**
     * The shape's highest coordinate along the axis on the line through the two other coordinates (for Y: z, then x;
     * for X: y, then z; for Z: x, then y), or negative infinity when the line misses it.
     */
    public double max(net.minecraft.core.Direction.Axis axis, double primary, double secondary) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            boolean hit = switch (axis) {
                case X -> inside(primary, box.minY, box.maxY) && inside(secondary, box.minZ, box.maxZ);
                case Y -> inside(primary, box.minZ, box.maxZ) && inside(secondary, box.minX, box.maxX);
                case Z -> inside(primary, box.minX, box.maxX) && inside(secondary, box.minY, box.maxY);
            };
            if (hit) {
                max = Math.max(max, switch (axis) {
                    case X -> box.maxX;
                    case Y -> box.maxY;
                    case Z -> box.maxZ;
                });
            }
        }
        return max;
    }

    private static boolean inside(double value, double min, double max) {
        return value >= min && value < max;
    }
}
