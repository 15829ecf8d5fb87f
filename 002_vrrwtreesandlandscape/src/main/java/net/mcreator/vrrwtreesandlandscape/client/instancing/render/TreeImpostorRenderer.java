package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders tree impostors using a single camera-facing billboard quad
 * Doesn't require pre-rendering
 */
public final class TreeImpostorRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeImpostorRenderer");

    // Pending impostor instances for batch rendering
    private static final List<ImpostorInstance> pendingImpostors = new ArrayList<>();

    /**
     * Counts render calls that got past the early returns, including ones whose drawing threw; it
     * only gates logging.
     */
    private static int frameCount = 0;

    /**
     * treeIndex is resolved once when the instance is collected and is never negative, because
     * unknown meshes are dropped before a record is made.
     */
    public record ImpostorInstance(float x, float y, float z, ResourceLocation meshId, int treeIndex) {}

    private TreeImpostorRenderer() {}

    /**
     * Add an impostor instance for the current frame
     */
    public static void collectImpostor(float x, float y, float z, ResourceLocation meshId) {
        // getTreeIndex returns -1 for meshes the atlas does not list, so those are skipped without
        // being queued.
        int treeIdx = TreeImpostorAtlas.getTreeIndex(meshId);
        if (treeIdx >= 0) {
            pendingImpostors.add(new ImpostorInstance(x, y, z, meshId, treeIdx));
        }
    }

    private static int debugCounter = 0;
    
    /**
     * Should we use impostor for this object?
     */
    public static boolean shouldUseImpostor(double distSq, ResourceLocation meshId) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_TREE_IMPOSTORS, true)) 
            return false;
        if (!TreeImpostorAtlas.isInitialized()) 
            return false;
            
        // Only for tree meshes
        boolean isTree = TreeImpostorAtlas.isTreeMesh(meshId);
        if (!isTree) 
            return false;

        int startDist = ClientConfig.safeInt(ClientConfig.IMPOSTOR_START_DISTANCE, 16);
        // Squared distances avoid a square root; with the default of 16 the cutoff is 256, so a
        // tree exactly 16 blocks away still uses its full mesh.
        return distSq > (double) startDist * startDist;
    }

    /**
     * Render all pending impostors
     * simple billboard quads facing the camera with proper leaf textures
     */
    public static void render(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        if (!ClientConfig.safe(ClientConfig.ENABLE_TREE_IMPOSTORS, true))
            return;
        if (pendingImpostors.isEmpty())
            return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        // Safety check
        if (!TreeImpostorAtlas.isInitialized()) {
            // Only this early return clears the queue; the returns above leave queued instances in
            // place for a later render or clearPending.
            pendingImpostors.clear();
            return;
        }

        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        float scale = (float) ClientConfig.safeDouble(ClientConfig.IMPOSTOR_SCALE, 1.0);

        // Set up OpenGL state
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Culling is off so the quad shows no matter which way its vertex winding faces the
        // camera.
        RenderSystem.disableCull();

        // Bind the block atlas texture (contains leaf textures)
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);

        // Apply the poseStack's transformations to the shader's model-view
        Matrix4f modelView = new Matrix4f(poseStack.last().pose());
        // Pushed here and popped in the finally block, so the shared model-view stack is restored
        // even if building the mesh throws.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().set(modelView);
        RenderSystem.applyModelViewMatrix();

        try {
            // Build all quads at once
            BufferBuilder buffer = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
            );

            int renderedCount = 0;
            for (ImpostorInstance imp : pendingImpostors) {
                float[] dims = TreeImpostorAtlas.getTreeDimensions(imp.meshId);
                float width = dims[0] * scale;
                float height = dims[1] * scale;
                // Only width and height are scaled; with scale 2 an oaktree1 (6, 8, 2) becomes 12
                // wide and 16 tall but still starts 2 above the instance y.
                float yOffset = dims[2];
                
                // Get the leaf texture sprite for this tree
                TextureAtlasSprite sprite = TreeImpostorAtlas.getLeafSprite(imp.meshId);
                if (sprite == null) continue;
                
                float u0 = sprite.getU0();
                float v0 = sprite.getV0();
                float u1 = sprite.getU1();
                float v1 = sprite.getV1();
                
                float halfW = width * 0.5f;
                
                // Direction from tree center to camera (XZ plane only)
                float rx = (float) camPos.x - imp.x;
                float rz = (float) camPos.z - imp.z;
                float len = (float) Math.sqrt(rx * rx + rz * rz);
                if (len > 0.001f) {
                    rx /= len;
                    rz /= len;
                } else {
                    // When the camera is within 0.001 of the tree's vertical axis the direction is
                    // undefined, so a fixed +Z facing avoids dividing by almost zero.
                    rx = 0;
                    rz = 1;
                }
                // Perpendicular on XZ plane
                float perpX = -rz;
                // Rotating the unit direction by 90 degrees gives the quad's horizontal edge; for
                // direction (0.6, 0.8) this is (-0.8, 0.6), and a 6-wide tree then spans from
                // x+2.4, z-1.8 to x-2.4, z+1.8.
                float perpZ = rx;
                
                // Calculate corner positions
                float x0 = imp.x - perpX * halfW;
                float z0 = imp.z - perpZ * halfW;
                float x1 = imp.x + perpX * halfW;
                float z1 = imp.z + perpZ * halfW;
                float y0 = imp.y + yOffset;
                float y1 = imp.y + yOffset + height;
                
                // Camera-relative positions
                float relX0 = x0 - (float) camPos.x;
                float relZ0 = z0 - (float) camPos.z;
                float relX1 = x1 - (float) camPos.x;
                float relZ1 = z1 - (float) camPos.z;
                float relY0 = y0 - (float) camPos.y;
                float relY1 = y1 - (float) camPos.y;

                // Add quad vertices
                buffer.addVertex(relX0, relY0, relZ0).setUv(u0, v1).setColor(255, 255, 255, 255);
                buffer.addVertex(relX1, relY0, relZ1).setUv(u1, v1).setColor(255, 255, 255, 255);
                buffer.addVertex(relX1, relY1, relZ1).setUv(u1, v0).setColor(255, 255, 255, 255);
                buffer.addVertex(relX0, relY1, relZ0).setUv(u0, v0).setColor(255, 255, 255, 255);
                
                renderedCount++;
            }

            // Logs on calls 1, 601, 1201 and so on.
            if (frameCount % 600 == 1) {
                LOGGER.info("[TreeImpostor] Rendered {} impostors", renderedCount);
            }

            // Build and draw as one call
            MeshData mesh = buffer.build();
            // build yields null when no vertex was written, for example if every sprite lookup
            // returned null, and then nothing is drawn.
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }

        } catch (Exception e) {
            // Failures are logged only when frameCount is 0, 600, 1200 and so on; the queue is
            // still cleared below.
            if (frameCount % 600 == 0) {
                LOGGER.warn("[TreeImpostorRenderer] Render error: {}", e.getMessage());
            }
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        // Each queued instance is drawn for one frame only, so callers must collect trees again
        // before every render.
        pendingImpostors.clear();
        frameCount++;
    }

    /**
     * Lets callers empty the queue when render is skipped through one of the returns that keep it.
     */
    public static void clearPending() {
        pendingImpostors.clear();
    }

    /**
     * Number of instances queued since the last render or clear.
     */
    public static int getPendingCount() {
        return pendingImpostors.size();
    }
}
