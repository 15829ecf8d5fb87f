// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.render.chunk.shader.ChunkShaderOptions: the options a
// chunk shader program is built with.
package org.embeddedt.embeddium.impl.render.chunk.shader;

public class ChunkShaderOptions {
}
