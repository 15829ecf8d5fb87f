/*
 * Assigns block positions to distance bands and decides per-band density culling, both by squared
 * distance from the camera to the block centre. The camera position and squared band limits are
 * cached in static fields and refreshed whenever Minecraft's frame time changes. reload() forces a
 * refresh on the next call.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class LodDecider {

    private LodDecider() {}

    private static double cachedCamX, cachedCamY, cachedCamZ;
    private static double cachedT1Sq, cachedT2Sq, cachedT3Sq;
    /**
     * -1 marks the cache as empty, and reload() sets it back.
     */
    private static long cachedFrame = -1;

    private static void updateCache() {
        long frame = Minecraft.getInstance().getFrameTimeNs();
        if (frame != cachedFrame) {
            cachedFrame = frame;
            Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
            // With no camera the previous position is kept, which is zero before any camera is
            // seen.
            if (cam != null) {
                Vec3 pos = cam.getPosition();
                cachedCamX = pos.x;
                cachedCamY = pos.y;
                cachedCamZ = pos.z;
            }
            double t1 = InstancedConfig.t1();
            double t2 = InstancedConfig.t2();
            double t3 = InstancedConfig.t3();
            cachedT1Sq = t1 * t1;
            cachedT2Sq = t2 * t2;
            cachedT3Sq = t3 * t3;
        }
    }

    public static double dist2(BlockPos pos) {
        updateCache();
        double dx = cachedCamX - (pos.getX() + 0.5);
        double dy = cachedCamY - (pos.getY() + 0.5);
        double dz = cachedCamZ - (pos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz;
    }

    // Deterministic per-position value in [-1, 1]
    private static float jitter(BlockPos pos) {
        // Overflow wraps, as Java defines, and the shift-xor mixes high bits down before the sign
        // bit is masked off.
        int h = pos.getX() * 734287 + pos.getY() * 912271 + pos.getZ() * 438289;
        h ^= (h >>> 13);
        return ((h & 0x7fffffff) / (float) 0x7fffffff) * 2.0f - 1.0f;
    }

    public static InstancedConfig.Band bandFor(BlockPos pos) {
        double d2 = dist2(pos);
        // Jitter scales each radius by f in [0.94, 1.06], so the squared limits scale by f², e.g.
        // t1 = 32 and f = 1.06 give 1024 × 1.1236 ≈ 1150.6.
        float j = jitter(pos) * 0.06f;
        double f = 1.0 + j;
        double t1s = cachedT1Sq * f * f;
        double t2s = cachedT2Sq * f * f;
        double t3s = cachedT3Sq * f * f;
        if (d2 < t1s) return InstancedConfig.Band.NEAR;
        if (d2 < t2s) return InstancedConfig.Band.MID;
        if (d2 < t3s) return InstancedConfig.Band.FAR;
        return InstancedConfig.Band.ULTRA;
    }

    public static boolean shouldCullByDensity(BlockPos pos, InstancedConfig.Band band) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_DENSITY_CULL, false)) return false;

        // * binds before ^, and only the low 16 bits feed thresh, which lies in [0, 1].
        int h = pos.getX() * 374761 ^ pos.getY() * 668265 ^ pos.getZ() * 918273;
        float thresh = (h & 0xFFFF) / 65535.0f;

        double cullChance = switch (band) {
            case NEAR -> ClientConfig.safeDouble(ClientConfig.DENSITY_CULL_NEAR, 0.0);
            case MID -> ClientConfig.safeDouble(ClientConfig.DENSITY_CULL_MID, 0.15);
            case FAR -> ClientConfig.safeDouble(ClientConfig.DENSITY_CULL_FAR, 0.35);
            case ULTRA -> ClientConfig.safeDouble(ClientConfig.DENSITY_CULL_ULTRA, 0.50);
        };

        // A chance of 0, the NEAR default, never culls because thresh is never negative.
        return thresh < cullChance;
    }

    public static TextureAtlasSprite spriteForDistance(TextureAtlasSprite orig, BlockPos pos) {
        return orig;
    }

    public static void reload() {
        cachedFrame = -1;
    }
}
