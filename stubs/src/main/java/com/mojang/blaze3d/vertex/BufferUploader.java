// Stand-in for Mojang's class com.mojang.blaze3d.vertex.BufferUploader: immediate-mode drawing of a built mesh;
// with no GL nothing is drawn, and the mesh is closed as a drawn one is.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /**
     * Draws nothing in this stub, unlike Minecraft; the mesh is only closed.
     */
    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }

    /** Forgets the last bound buffer; there is none without GL. */
    public static void invalidate() {
    }
}
