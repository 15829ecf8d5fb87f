// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.ShaderConstants: the #define lines a shader
// is built with; the stand-in's set is empty.
package org.embeddedt.embeddium.impl.gl.shader;

public class ShaderConstants {
}
