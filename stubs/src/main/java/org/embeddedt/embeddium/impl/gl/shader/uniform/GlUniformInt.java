// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniformInt: an int uniform.
package org.embeddedt.embeddium.impl.gl.shader.uniform;

public class GlUniformInt extends GlUniform<Integer> {
    private int value;

    public GlUniformInt(int index) {
        super(index);
    }

    public void setInt(int value) {
        this.value = value;
    }
}
