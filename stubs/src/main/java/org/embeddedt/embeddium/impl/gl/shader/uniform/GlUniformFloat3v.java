// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniformFloat3v: a vec3 uniform.
package org.embeddedt.embeddium.impl.gl.shader.uniform;

public class GlUniformFloat3v extends GlUniform<float[]> {
    private final float[] value = new float[3];

    public GlUniformFloat3v(int index) {
        super(index);
    }

    public void set(float[] value) {
        System.arraycopy(value, 0, this.value, 0, 3);
    }
}
