// Stand-in for Embeddium's interface org.embeddedt.embeddium.impl.model.quad.ModelQuadViewMutable: a quad whose
// vertex positions can be set.
package org.embeddedt.embeddium.impl.model.quad;

public interface ModelQuadViewMutable {
    void setX(int vertex, float x);

    void setY(int vertex, float y);

    void setZ(int vertex, float z);
}
