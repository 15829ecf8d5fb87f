// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniform: a uniform of a shader
// program, by its location; the stand-in keeps the value set instead of uploading it.
package org.embeddedt.embeddium.impl.gl.shader.uniform;

public abstract class GlUniform<T> {
    protected final int index;

    protected GlUniform(int index) {
        this.index = index;
    }
}
