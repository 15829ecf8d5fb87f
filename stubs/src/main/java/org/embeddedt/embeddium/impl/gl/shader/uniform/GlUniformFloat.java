// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniformFloat: a float uniform.
package org.embeddedt.embeddium.impl.gl.shader.uniform;

public class GlUniformFloat extends GlUniform<Float> {
    private float value;

    public GlUniformFloat(int index) {
        super(index);
    }

    public void setFloat(float value) {
        this.value = value;
    }
}
