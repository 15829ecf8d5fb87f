/*
 * Computes a 0..1 strength for a light-shaft beam from how close its ground-to-top segment passes
 * to the camera at the origin. It finds the nearest point on the segment and maps its squared
 * distance through a smoothstep.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

final class LightShaftMath {
    private static final float CAMERA_REJECT_MARGIN = 1.0F;
    private static final float MINIMUM_FADE_WIDTH = 4.0F;

    private LightShaftMath() {
    }

    /**
     * Fades a beam whose closest point comes near the camera (the origin).
     * Returns 0 within one block beyond the beam radius and ramps with a smoothstep
     * to full strength over at least four further blocks (or the radius, if larger).
     */
    static float nearCameraFade(
            float groundX,
            float groundY,
            float groundZ,
            float topX,
            float topY,
            float topZ,
            float radius
    ) {
        float segmentX = topX - groundX;
        float segmentY = topY - groundY;
        float segmentZ = topZ - groundZ;
        float segmentLengthSquared = segmentX * segmentX
                + segmentY * segmentY
                + segmentZ * segmentZ;
        float segmentT = 0.0F;
        // A segment shorter than about 1e-4 blocks is treated as a point. t stays 0, so the ground
        // point is used and nothing is divided by a near-zero length.
        if (segmentLengthSquared > 1.0e-8F) {
            float dotProduct = groundX * segmentX
                    + groundY * segmentY
                    + groundZ * segmentZ;
            // Projects the origin onto the segment line as t = -(ground · segment) / |segment|²,
            // then clamps t so the nearest point stays between ground and top.
            segmentT = -dotProduct / segmentLengthSquared;
            segmentT = clamp01(segmentT);
        }

        float closestX = groundX + segmentX * segmentT;
        float closestY = groundY + segmentY * segmentT;
        float closestZ = groundZ + segmentZ * segmentT;
        float distanceSquared = closestX * closestX
                + closestY * closestY
                + closestZ * closestZ;

        // A negative radius is treated as 0.
        float safeRadius = Math.max(0.0F, radius);
        float rejectDistance = safeRadius + CAMERA_REJECT_MARGIN;
        float fullVisibilityDistance = rejectDistance
                + Math.max(MINIMUM_FADE_WIDTH, safeRadius);
        float rejectSquared = rejectDistance * rejectDistance;
        float fullVisibilitySquared = fullVisibilityDistance * fullVisibilityDistance;
        if (distanceSquared <= rejectSquared) {
            return 0.0F;
        }
        if (distanceSquared >= fullVisibilitySquared) {
            return 1.0F;
        }
        // Interpolation runs on squared distances. With radius 2, rejection is at 3 and full
        // visibility at 3 + 4 = 7, giving 9 and 49. A nearest distance of 5 then gives t = (25 −
        // 9) / 40 = 0.4 and a fade of 0.16 × 2.2 = 0.352.
        float t = (distanceSquared - rejectSquared)
                / (fullVisibilitySquared - rejectSquared);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
