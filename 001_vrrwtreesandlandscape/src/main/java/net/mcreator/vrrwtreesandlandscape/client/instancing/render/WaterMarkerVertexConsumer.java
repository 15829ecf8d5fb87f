package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Reusable per-thread wrapper for fluid tesselation: forwards every vertex element to the
 * wrapped consumer, with the colour's alpha replaced by the marker (248 water, 249 lava)
 * that the shaders recognise. The colour setters that take floats or a packed ARGB value
 * reach {@link #setColor(int, int, int, int)} through their defaults.
 */
public final class WaterMarkerVertexConsumer implements VertexConsumer {
    /**
     * Mutable state with no locking. One instance belongs to one thread, and wrap must be called
     * before any vertex call, otherwise delegate is null.
     */
    private VertexConsumer delegate;
    private int marker;
    /**
     * Only stored and returned here. wrap and setColor never read it.
     */
    private int pendingMarker;

    public VertexConsumer wrap(VertexConsumer delegate, int marker) {
        this.delegate = delegate;
        this.marker = marker;
        return this;
    }

    /** Drops the wrapped consumer so the thread does not keep the section's buffer alive. */
    public void releaseDelegate() {
        this.delegate = null;
    }

    public void setPendingMarker(int marker) {
        this.pendingMarker = marker;
    }

    public int getPendingMarker() {
        return pendingMarker;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // The incoming alpha is discarded. Any translucency carried in alpha is replaced by the
        // marker the shaders read.
        delegate.setColor(red, green, blue, marker);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }
}
