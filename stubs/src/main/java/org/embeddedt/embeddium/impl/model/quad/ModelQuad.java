// Stand-in for Embeddium's class org.embeddedt.embeddium.impl.model.quad.ModelQuad: a quad's four vertex positions.
package org.embeddedt.embeddium.impl.model.quad;

public class ModelQuad implements ModelQuadViewMutable {
    private final float[] positions = new float[12];

    @Override
    public void setX(int vertex, float x) {
        positions[vertex * 3] = x;
    }

    @Override
    public void setY(int vertex, float y) {
        positions[vertex * 3 + 1] = y;
    }

    @Override
    public void setZ(int vertex, float z) {
        positions[vertex * 3 + 2] = z;
    }

    public float getX(int vertex) {
        return positions[vertex * 3];
    }

    public float getY(int vertex) {
        return positions[vertex * 3 + 1];
    }

    public float getZ(int vertex) {
        return positions[vertex * 3 + 2];
    }
}
