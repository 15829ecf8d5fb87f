// Stand-in for Minecraft's class net.minecraft.client.renderer.culling.Frustum: the camera's view volume, made from the
// view and projection matrices; a box is visible when it is not wholly outside any of its six planes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection intersection;
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f frustum, Matrix4f projection) {
        intersection = new FrustumIntersection(new Matrix4f(projection).mul(frustum));
    }

    /** The camera position the view volume starts from; boxes are tested relative to it. */
    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB aabb) {
        return intersection.testAab((float) (aabb.minX - camX), (float) (aabb.minY - camY), (float) (aabb.minZ - camZ),
                (float) (aabb.maxX - camX), (float) (aabb.maxY - camY), (float) (aabb.maxZ - camZ));
    }
}
