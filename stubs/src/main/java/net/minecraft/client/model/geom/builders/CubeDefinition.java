// Stand-in for Minecraft's class net.minecraft.client.model.geom.builders.CubeDefinition: one box of a part definition.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    private final int texU;
    private final int texV;
    private final float x;
    private final float y;
    private final float z;
    private final float width;
    private final float height;
    private final float depth;

    CubeDefinition(int texU, int texV, float x, float y, float z, float width, float height, float depth) {
        this.texU = texU;
        this.texV = texV;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /**
     * This stub's bake takes no texture size; Minecraft's bake receives the texture width and
     * height for the UVs.
     */
    public ModelPart.Cube bake() {
        return new ModelPart.Cube(texU, texV, x, y, z, width, height, depth);
    }
}
