// Stand-in for Embeddium's interface org.embeddedt.embeddium.impl.render.chunk.shader.ShaderBindingContext: binds a
// shader program's uniforms by name.
package org.embeddedt.embeddium.impl.render.chunk.shader;

import java.util.function.IntFunction;

import org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniform;

public interface ShaderBindingContext {
    /** Makes the uniform of this name through the factory, which is given its location. */
    <U extends GlUniform<?>> U bindUniform(String name, IntFunction<U> factory);
}
