/*
 * Draws dark translucent discs on the ground under nearby players and mobs. render checks config,
 * level, daytime and sun height, derives a base alpha, and then uploadEntityShadows fills a
 * triangle buffer through appendEntityShadows. That method filters entities, finds the ground with
 * findGroundY and emits one disc per entity with addContactShadow. The mesh goes into one shared
 * dynamic VertexBuffer that is created on first use and reused every frame until cleanup closes
 * it. Each gate that returns before the upload resets entityShadowVertexCount to zero.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;

/// Low-cost soft contact shadows for players and living mobs near the camera,
/// drawn only while the sun is up.
///
/// Rendering contract:
///   - uploads streamed position+color triangles every world frame;
///   - disables face culling while drawing;
///   - caps blob-shadow actors;
///   - restores the previous shader and shader color afterwards.
///
/// Each blob is a fan with a dark center fading to a lighter edge.
public final class BlobShadowRenderer {

    /**
     * Each blob is a fan of 12 triangles, so VERTICES_PER_SHADOW is 36, and the 32-shadow cap
     * limits a frame to 1152 vertices.
     */
    private static final int BLOB_SEGMENTS = 12;
    private static final int VERTICES_PER_SHADOW = BLOB_SEGMENTS * 3;

    private static final int MAX_ENTITY_SHADOWS = 32;
    /**
     * The configured shadow distance is clamped into the range 1 to this value and used as the
     * horizontal search radius.
     */
    private static final double MAX_ENTITY_DISTANCE = 32.0;
    /**
     * Half-height of the search box, which is also capped by the horizontal distance.
     */
    private static final double MAX_ENTITY_VERTICAL_RANGE = 16.0;
    /**
     * Number of blocks, counting down from the block at the entity's feet, that are scanned for a
     * surface.
     */
    private static final int MAX_GROUND_SEARCH_DEPTH = 6;
    /**
     * A shadow is dropped when its contact height reaches this value, which is also the divisor of
     * the height fade.
     */
    private static final float MAX_CONTACT_HEIGHT = 4.0f;
    /**
     * Lifts the disc just above the surface so that it does not depth-fight with the block's top
     * face.
     */
    private static final float GROUND_BIAS = 0.018f;
    /**
     * Subtracted before flooring, so an entity standing exactly at y 64.0 starts the search at
     * block 63, the block it stands on.
     */
    private static final double GROUND_SAMPLE_EPSILON = 0.0001;
    /**
     * Lets a surface top very slightly above the feet still count as ground.
     */
    private static final double GROUND_CONTACT_EPSILON = 0.001;
    /**
     * Vertices are already camera-relative, so the identity matrix passes them to the builder
     * unchanged.
     */
    private static final Matrix4f IDENTITY_MATRIX = new Matrix4f();
    /**
     * Reused by every findGroundY probe instead of allocating one position per block.
     */
    private static final BlockPos.MutableBlockPos GROUND_POS = new BlockPos.MutableBlockPos();

    /**
     * Unit-circle fan table built once, in groups of three: the center, then two rim points.
     */
    private static final float[] BLOB_VERTS_X = new float[VERTICES_PER_SHADOW];
    private static final float[] BLOB_VERTS_Z = new float[VERTICES_PER_SHADOW];

    static {
        // Segment k spans k*30° to (k+1)*30°, so segment 0 has rim points (1, 0) and about (0.866,
        // 0.5), and the last segment ends at 2π, which closes the ring.
        for (int segment = 0; segment < BLOB_SEGMENTS; segment++) {
            int vertex = segment * 3;
            double t0 = (segment * Math.PI * 2.0) / BLOB_SEGMENTS;
            double t1 = ((segment + 1) * Math.PI * 2.0) / BLOB_SEGMENTS;
            BLOB_VERTS_X[vertex] = 0.0f;
            BLOB_VERTS_Z[vertex] = 0.0f;
            BLOB_VERTS_X[vertex + 1] = (float) Math.cos(t0);
            BLOB_VERTS_Z[vertex + 1] = (float) Math.sin(t0);
            BLOB_VERTS_X[vertex + 2] = (float) Math.cos(t1);
            BLOB_VERTS_Z[vertex + 2] = (float) Math.sin(t1);
        }
    }

    /**
     * Null until the first upload and again after cleanup.
     */
    private static VertexBuffer entityShadowVbo;
    /**
     * Vertex count of the latest upload; zero means there is nothing to draw.
     */
    private static int entityShadowVertexCount;

    private BlobShadowRenderer() {
    }

    public static void render(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, float partialTick) {
        if (modelViewMatrix == null || projectionMatrix == null) {
            entityShadowVertexCount = 0;
            return;
        }

        // Both toggles must be on, and the extra contact shadows default to off.
        if (!ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)
                || !ClientConfig.safe(ClientConfig.ENABLE_EXTRA_ENTITY_CONTACT_SHADOWS, false)) {
            entityShadowVertexCount = 0;
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            entityShadowVertexCount = 0;
            return;
        }

        if (!SunShadowSystem.isDaytime()) {
            entityShadowVertexCount = 0;
            return;
        }

        Vector3f sunDirection = SunShadowSystem.getSunDirection();
        if (sunDirection.y < 0.10f) {
            entityShadowVertexCount = 0;
            return;
        }

        float baseIntensity = (float) ClientConfig.safeDouble(ClientConfig.SHADOW_INTENSITY, 0.40);
        // With intensity 0.40 and sun y 0.2, elevationFade is 0.6 and the alpha is
        // round(0.40*0.6*0.55*255) = 34; from sun y 1/3 upward the fade is 1 and the alpha is 56.
        float elevationFade = Math.min(1.0f, sunDirection.y * 3.0f);
        int baseAlpha = Math.min(
                255,
                Math.max(0, Math.round(baseIntensity * elevationFade * 0.55f * 255.0f))
        );

        // An alpha of 5 or less is treated as invisible, so the frame skips the upload.
        if (baseAlpha <= 5) {
            entityShadowVertexCount = 0;
            return;
        }

        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().getPosition();
        // A configured distance of 64 gives 32, and a value of 0 gives 1.
        double sunShadowDistance = ClientConfig.safeInt(ClientConfig.SHADOW_MAX_DISTANCE, 64);
        double entityDistance = Math.max(1.0, Math.min(MAX_ENTITY_DISTANCE, sunShadowDistance));

        // Clamping keeps the interpolation between each entity's previous and current position.
        float frameProgress = Math.max(0.0f, Math.min(1.0f, partialTick));
        int entityCount = uploadEntityShadows(
                minecraft,
                cameraPosition,
                entityDistance,
                frameProgress,
                baseAlpha
        );

        // When nothing was emitted, no draw call or state change happens.
        if (entityCount == 0 || entityShadowVbo == null || entityShadowVertexCount == 0) {
            return;
        }

        ShaderInstance shader = GameRenderer.getPositionColorShader();
        if (shader == null) {
            return;
        }

        // The previous shader and color are read into locals before setShaderColor runs, so they
        // can be put back in the finally block.
        ShaderInstance previousShader = RenderSystem.getShader();
        float[] previousShaderColor = RenderSystem.getShaderColor();
        float previousRed = previousShaderColor[0];
        float previousGreen = previousShaderColor[1];
        float previousBlue = previousShaderColor[2];
        float previousAlpha = previousShaderColor[3];

        try {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // With culling off, the fan draws whichever way its triangles wind as seen from the
            // camera.
            RenderSystem.disableCull();
            // With depth writes off, the translucent discs do not hide anything drawn after them,
            // while the depth test still lets nearer geometry cover them.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();

            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            // White shader color leaves the per-vertex black and alpha values unchanged.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            entityShadowVbo.bind();
            entityShadowVbo.drawWithShader(modelViewMatrix, projectionMatrix, shader);
        } finally {
            // Runs even if the draw throws, so later rendering does not inherit bound buffers,
            // disabled culling or blending.
            GL30C.glBindVertexArray(0);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);

            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            GL11C.glDepthFunc(GL11C.GL_LEQUAL);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(previousRed, previousGreen, previousBlue, previousAlpha);
            RenderSystem.setShader(() -> previousShader);
        }
    }

    /**
     * Begins a POSITION_COLOR triangle buffer, fills it, builds it and uploads it into the shared
     * buffer, and returns the number of shadows.
     */
    private static int uploadEntityShadows(
            Minecraft minecraft,
            Vec3 cameraPosition,
            double maxDistance,
            float partialTick,
            int baseAlpha) {
        BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.POSITION_COLOR
        );

        int entityCount = appendEntityShadows(
                builder,
                minecraft,
                cameraPosition,
                maxDistance,
                partialTick,
                baseAlpha
        );

        entityShadowVertexCount = entityCount * VERTICES_PER_SHADOW;
        MeshData meshData = builder.build();
        // When the builder yields no mesh, the count is reset and nothing is uploaded.
        if (meshData == null) {
            entityShadowVertexCount = 0;
            return 0;
        }

        if (entityShadowVbo == null) {
            // DYNAMIC usage fits a buffer whose contents are replaced every frame.
            entityShadowVbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        }

        try {
            entityShadowVbo.bind();
            entityShadowVbo.upload(meshData);
        } finally {
            // Unbinding in finally means a failed upload leaves no vertex buffer bound.
            VertexBuffer.unbind();
        }

        return entityCount;
    }

    private static int appendEntityShadows(
            BufferBuilder builder,
            Minecraft minecraft,
            Vec3 cameraPosition,
            double maxDistance,
            float partialTick,
            int baseAlpha) {
        Level level = minecraft.level;
        if (level == null) {
            return 0;
        }

        // A distance of 32 gives a vertical range of 16, and a distance of 8 gives 8.
        double verticalRange = Math.min(MAX_ENTITY_VERTICAL_RANGE, maxDistance);
        AABB searchBox = new AABB(
                cameraPosition.x - maxDistance,
                cameraPosition.y - verticalRange,
                cameraPosition.z - maxDistance,
                cameraPosition.x + maxDistance,
                cameraPosition.y + verticalRange,
                cameraPosition.z + maxDistance
        );

        double maxDistanceSquared = maxDistance * maxDistance;
        int emitted = 0;

        // The box is square, and the squared-distance check below trims it to a circle: a box
        // corner at (32, 32) is about 45.25 blocks away, and 2048 > 1024 rejects it.
        for (Entity entity : level.getEntities(null, searchBox)) {
            // The cap is tested before filtering, so the first 32 qualifying entities in the
            // level's iteration order get shadows, not necessarily the nearest ones.
            if (emitted >= MAX_ENTITY_SHADOWS) {
                break;
            }

            if (entity.isInvisible() || entity instanceof ItemEntity) {
                continue;
            }

            if (!(entity instanceof Player || entity instanceof LivingEntity)) {
                continue;
            }

            // The camera entity is skipped only in first person, so a third-person view keeps the
            // player's own shadow.
            if (entity == minecraft.getCameraEntity()
                    && minecraft.options.getCameraType().isFirstPerson()) {
                continue;
            }

            // With partialTick 0.5, xo 10 and x 11, the shadow is drawn at 10.5, matching the
            // interpolated entity model.
            double x = entity.xo + (entity.getX() - entity.xo) * partialTick;
            double y = entity.yo + (entity.getY() - entity.yo) * partialTick;
            double z = entity.zo + (entity.getZ() - entity.zo) * partialTick;

            double dx = x - cameraPosition.x;
            double dz = z - cameraPosition.z;
            if (dx * dx + dz * dz > maxDistanceSquared) {
                continue;
            }

            // NaN means no ground was found within the search depth.
            float groundY = findGroundY(level, entity, x, y, z);
            if (!Float.isFinite(groundY)) {
                continue;
            }

            // An entity may sit up to 0.25 below the found surface and up to, but not including, 4
            // blocks above it.
            float contactDelta = (float) (y - groundY);
            if (contactDelta < -0.25f || contactDelta >= MAX_CONTACT_HEIGHT) {
                continue;
            }

            // Entities slightly below the found surface are treated as resting on it.
            float contactHeight = Math.max(0.0f, contactDelta);

            // A player 2 blocks up gets a radius of 0.35*(1+2*0.06) = 0.392 and a fade of 0.5, so
            // the alpha is baseAlpha*0.25, for example 56 becomes 14.
            float baseRadius = contactRadius(entity);
            float outerRadius = baseRadius * (1.0f + contactHeight * 0.060f);
            float fade = 1.0f - (contactHeight / MAX_CONTACT_HEIGHT);
            int alpha = Math.round(baseAlpha * fade * fade);

            if (alpha <= 5) {
                continue;
            }

            // Subtracting the camera position in double before narrowing to float keeps precision
            // at large world coordinates.
            float renderX = (float) (x - cameraPosition.x);
            float renderY = (float) (groundY + GROUND_BIAS - cameraPosition.y);
            float renderZ = (float) (z - cameraPosition.z);

            addContactShadow(builder, renderX, renderY, renderZ, outerRadius, alpha);
            emitted++;
        }

        return emitted;
    }

    /**
     * Players use a fixed 0.35; other entities use half their width plus 0.15, clamped to
     * 0.25..1.35, so a width of 0.6 gives 0.45 and a width of 3 gives 1.35.
     */
    private static float contactRadius(Entity entity) {
        if (entity instanceof Player) {
            return 0.35f;
        }

        return Math.min(1.35f, Math.max(0.25f, entity.getBbWidth() * 0.50f + 0.15f));
    }

    /// Searches downward from the entity's feet for the first solid, non-fluid block whose
    /// collision top at the entity's column lies at or just below the entity.
    /// Returns NaN when no such surface is found within the search depth.
    private static float findGroundY(Level level, Entity entity, double x, double y, double z) {
        int blockX = (int) Math.floor(x);
        int startY = (int) Math.floor(y - GROUND_SAMPLE_EPSILON);
        int blockZ = (int) Math.floor(z);

        double localX = x - blockX;
        double localZ = z - blockZ;
        CollisionContext collisionContext = CollisionContext.of(entity);

        for (int depth = 0; depth < MAX_GROUND_SEARCH_DEPTH; depth++) {
            int worldY = startY - depth;
            if (worldY < level.getMinBuildHeight()) {
                break;
            }

            GROUND_POS.set(blockX, worldY, blockZ);
            BlockState state = level.getBlockState(GROUND_POS);
            // Air and any block holding fluid, waterlogged ones included, are passed over, so the
            // search goes on below a water surface.
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }

            VoxelShape collisionShape = state.getCollisionShape(level, GROUND_POS, collisionContext);
            if (collisionShape.isEmpty()) {
                continue;
            }

            // This reads the collision top at the entity's spot inside the block, for example 0.5
            // for a bottom slab.
            double localTop = collisionShape.max(Direction.Axis.Y, localZ, localX);
            if (!Double.isFinite(localTop)) {
                continue;
            }

            double absoluteTop = worldY + localTop;
            // Standing at y 64.5 on a slab at block 64 gives startY 64 and a top of 64.5 ≤ 64.501,
            // so 64.5 is returned; surfaces higher than this are skipped.
            if (absoluteTop <= y + GROUND_CONTACT_EPSILON) {
                return (float) absoluteTop;
            }
        }

        return Float.NaN;
    }

    private static void addContactShadow(
            BufferBuilder builder,
            float centerX,
            float y,
            float centerZ,
            float radius,
            int centerAlpha) {
        // A center alpha of 56 gives rim vertices an alpha of 11, so the disc fades toward its
        // edge.
        int middleAlpha = Math.max(0, centerAlpha / 5);
        centerAlpha = Math.min(255, centerAlpha);

        // Each segment emits the shared center and then two scaled rim points taken from the
        // precomputed table.
        for (int segment = 0; segment < BLOB_SEGMENTS; segment++) {
            int vertex = segment * 3;

            builder.addVertex(IDENTITY_MATRIX, centerX, y, centerZ)
                    .setColor(0, 0, 0, centerAlpha);

            builder.addVertex(
                            IDENTITY_MATRIX,
                            centerX + BLOB_VERTS_X[vertex + 1] * radius,
                            y,
                            centerZ + BLOB_VERTS_Z[vertex + 1] * radius
                    )
                    .setColor(0, 0, 0, middleAlpha);

            builder.addVertex(
                            IDENTITY_MATRIX,
                            centerX + BLOB_VERTS_X[vertex + 2] * radius,
                            y,
                            centerZ + BLOB_VERTS_Z[vertex + 2] * radius
                    )
                    .setColor(0, 0, 0, middleAlpha);
        }
    }

    /**
     * Closing and nulling the buffer makes the next upload create a fresh one.
     */
    public static void cleanup() {
        entityShadowVertexCount = 0;

        if (entityShadowVbo != null) {
            entityShadowVbo.close();
            entityShadowVbo = null;
        }
    }
}
