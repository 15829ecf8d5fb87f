// Stand-in for Mojang's interface com.mojang.blaze3d.vertex.VertexSorting: orders primitives for translucent
// drawing, given their centres.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

@FunctionalInterface
public interface VertexSorting {
    /** The primitive indices in drawing order. */
    int[] sort(Vector3f[] centroids);
}
