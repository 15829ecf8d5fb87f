// Stand-in for Mojang's interface com.mojang.blaze3d.shaders.Shader: a shader program its uniforms belong to.
package com.mojang.blaze3d.shaders;

public interface Shader {
    int getId();

    /** Its uniforms changed and are to be sent again. */
    void markDirty();
}
