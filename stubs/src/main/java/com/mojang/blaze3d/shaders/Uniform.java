// Stand-in for Mojang's class com.mojang.blaze3d.shaders.Uniform: a named shader uniform that keeps the values
// it is given; there is no GL to upload them to.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    public static final int UT_INT1 = 0;
    public static final int UT_FLOAT1 = 4;
    public static final int UT_MAT2 = 8;
    public static final int UT_MAT3 = 9;
    public static final int UT_MAT4 = 10;

    private final String name;
    private final int type;
    private final float[] floatValues;
    private final int[] intValues;
    private final Shader parent;

    public Uniform(String name, int type, int count, Shader parent) {
        this.name = name;
        this.type = type;
        this.floatValues = new float[Math.max(count, type == UT_MAT4 ? 16 : type == UT_MAT3 ? 9 : type == UT_MAT2 ? 4 : count)];
        this.intValues = new int[count];
        this.parent = parent;
    }

    /** The type named in a shader's JSON ("int", "float", "matrix2x2", "matrix3x3", "matrix4x4"), or -1. */
    public static int getTypeFromString(String typeName) {
        return switch (typeName) {
            case "int" -> UT_INT1;
            case "float" -> UT_FLOAT1;
            case "matrix2x2" -> UT_MAT2;
            case "matrix3x3" -> UT_MAT3;
            case "matrix4x4" -> UT_MAT4;
            default -> -1;
        };
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void set(int x) {
        intValues[0] = x;
        markDirty();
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
        markDirty();
    }

    private void setFloats(float... values) {
        System.arraycopy(values, 0, floatValues, 0, values.length);
        markDirty();
    }

    private void markDirty() {
        if (parent != null) parent.markDirty();
    }

    /** Would send the values to the bound program; there is no GL. */
    public void upload() {
    }
}
