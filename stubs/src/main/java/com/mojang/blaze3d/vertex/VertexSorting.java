// Stand-in for Mojang's interface com.mojang.blaze3d.vertex.VertexSorting: orders primitives for translucent
// drawing, given their centres.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    /** The primitive indices in drawing order. */
    int[] sort(Vector3f[] centroids);

    /** Farthest from the point first, so nearer translucent faces are drawn over farther ones. */
    static VertexSorting byDistance(float x, float y, float z) {
        Vector3f origin = new Vector3f(x, y, z);
        return centroids -> {
            Integer[] order = new Integer[centroids.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            java.util.Arrays.sort(order, (a, b) -> Float.compare(origin.distanceSquared(centroids[b]), origin.distanceSquared(centroids[a])));
            int[] result = new int[order.length];
            for (int i = 0; i < order.length; i++) result[i] = order[i];
            return result;
        };
    }
}
