// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.ShaderParser: turns a shader's source into
// the text handed to GL.
package org.embeddedt.embeddium.impl.gl.shader;

public class ShaderParser {
    /** The stand-in's constants define nothing and it resolves no imports, so the source comes back as given. */
    public static String parseShader(String src, ShaderConstants constants) {
        return src;
    }
}
