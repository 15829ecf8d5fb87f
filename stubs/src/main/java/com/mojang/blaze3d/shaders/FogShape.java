// Stand-in for Mojang's enum com.mojang.blaze3d.shaders.FogShape: the shape of the distance fog, with the index
// shaders receive.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0),
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
