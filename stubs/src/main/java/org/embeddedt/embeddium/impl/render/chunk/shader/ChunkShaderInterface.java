// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.shader.ChunkShaderInterface: the
// uniforms of a chunk shader program, bound when it is made and set up before each draw.
package org.embeddedt.embeddium.impl.render.chunk.shader;

public class ChunkShaderInterface {
    /**
     * Binds none; Embeddium binds uniforms here.
     */
    public ChunkShaderInterface(ShaderBindingContext context, ChunkShaderOptions options) {
    }

    /** Sets the program's uniforms before drawing; the stand-in draws nothing and has none of its own. */
    public void setupState() {
    }
}
