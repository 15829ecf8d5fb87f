// Stand-in for Mojang's class com.mojang.blaze3d.shaders.Uniform: a named shader uniform that keeps the values
// it is given; there is no GL to upload them to.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private final int type;
    private final float[] floatValues;
    private final int[] intValues;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.floatValues = new float[count];
        this.intValues = new int[count];
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void set(int x) {
        intValues[0] = x;
    }

    public void set(float x) {
        setFloats(x);
    }

    public void set(float x, float y) {
        setFloats(x, y);
    }

    public void set(float x, float y, float z) {
        setFloats(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        setFloats(x, y, z, w);
    }

    public void set(Matrix4f matrix) {
        matrix.get(floatValues);
    }

    private void setFloats(float... values) {
        System.arraycopy(values, 0, floatValues, 0, values.length);
    }

    public FloatBuffer getFloatBuffer() {
        return FloatBuffer.wrap(floatValues).asReadOnlyBuffer();
    }

    public IntBuffer getIntBuffer() {
        return IntBuffer.wrap(intValues).asReadOnlyBuffer();
    }

    /** Would send the values to the bound program; there is no GL. */
    public void upload() {
    }
}
