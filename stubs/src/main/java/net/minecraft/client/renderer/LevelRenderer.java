// Stand-in for Minecraft's class net.minecraft.client.renderer.LevelRenderer: renders the client level each frame:
// places the view area around the camera, keeps the sections inside the view frustum visible (no occlusion culling),
// compiles the dirty ones, then goes through the sky, the four chunk layers and the clouds. Drawing goes through the
// stand-in RenderSystem and vertex buffers, which draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer implements AutoCloseable {
    private static final ResourceLocation SUN_LOCATION = ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    private static final ResourceLocation MOON_LOCATION = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");

    private final Minecraft minecraft;
    private final SectionRenderDispatcher sectionRenderDispatcher;
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private ClientLevel level;
    private ViewArea viewArea;
    private int lastViewDistance = -1;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.sectionRenderDispatcher = new SectionRenderDispatcher(this, minecraft.getBlockRenderer());
    }

    /** Sky light in the upper and block light in the lower half, each as a 0-15 level times 16. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // The game also raises the block light to the block's own light emission and gives full
        // brightness to emissive blocks; here both levels come from the level alone.
        return level.getBrightness(LightLayer.SKY, pos) << 20 | level.getBrightness(LightLayer.BLOCK, pos) << 4;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        if (level != null) {
            allChanged();
        } else {
            if (viewArea != null) viewArea.releaseAllBuffers();
            viewArea = null;
            visibleSections.clear();
        }
    }

    /** Rebuilds the view area for the current view distance; every section will be compiled again. */
    public void allChanged() {
        if (level == null) return;
        if (viewArea != null) viewArea.releaseAllBuffers();
        lastViewDistance = minecraft.options.renderDistance().get();
        viewArea = new ViewArea(level, lastViewDistance);
        visibleSections.clear();
    }

    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f frustumMatrix, Matrix4f projectionMatrix) {
        if (level == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 cameraPos = camera.getPosition();
        Frustum frustum = new Frustum(frustumMatrix, projectionMatrix);
        frustum.prepare(cameraPos.x, cameraPos.y, cameraPos.z);
        setupRender(camera, frustum, false, false);
        compileSections(cameraPos);
        renderSky(frustumMatrix, projectionMatrix, partialTick, camera, false, () -> {});
        // The game's pass also draws entities, block entities, particles, weather and the block
        // outline; here only the sky, the chunk layers and the clouds are gone through.
        for (RenderType layer : RenderType.chunkBufferLayers())
            renderSectionLayer(layer, cameraPos.x, cameraPos.y, cameraPos.z, frustumMatrix, projectionMatrix);
        renderClouds(new PoseStack(), frustumMatrix, projectionMatrix, partialTick, cameraPos.x, cameraPos.y, cameraPos.z);
    }

    /**
     * Both flags are ignored; in the game they feed the captured frustum and the section occlusion
     * graph.
     */
    private void setupRender(Camera camera, Frustum frustum, boolean hasCapturedFrustum, boolean isSpectator) {
        if (minecraft.options.renderDistance().get() != lastViewDistance) allChanged();
        Vec3 cameraPos = camera.getPosition();
        viewArea.repositionCamera(cameraPos.x, cameraPos.z);
        applyFrustum(frustum);
    }

    private void applyFrustum(Frustum frustum) {
        visibleSections.clear();
        for (SectionRenderDispatcher.RenderSection section : viewArea.sections)
            if (frustum.isVisible(section.getBoundingBox())) visibleSections.add(section);
    }

    private void compileSections(Vec3 cameraPos) {
        // Every dirty visible section is compiled at once on this thread, whereas the game hands
        // most of them to its worker threads.
        for (SectionRenderDispatcher.RenderSection section : visibleSections)
            if (section.isDirty()) sectionRenderDispatcher.rebuildSectionSync(section, level, cameraPos);
    }

    /**
     * The sky's colour at the camera (it tints the sky dome, which this host does not draw), then the sun and the moon
     * (in its phase) on opposite sides of the sky, turned by the time of day.
     */
    private void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
            boolean isFoggy, Runnable skyFogSetup) {
        // The game draws its End sky for END and returns early when isFoggy is set; here only a
        // NORMAL sky is drawn and isFoggy is never read.
        if (level.effects().skyType() != DimensionSpecialEffects.SkyType.NORMAL) return;
        skyFogSetup.run();
        Vec3 skyColor = level.getSkyColor(camera.getPosition(), partialTick);
        RenderSystem.setShaderColor((float) skyColor.x, (float) skyColor.y, (float) skyColor.z, 1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().mul(frustumMatrix);
        poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(level.getTimeOfDay(partialTick) * 360.0F));
        Matrix4f matrix = poseStack.last().pose();
        RenderSystem.setShaderTexture(0, SUN_LOCATION);
        BufferUploader.drawWithShader(celestialQuad(matrix, 30.0F, 100.0F, 0.0F, 0.0F, 1.0F, 1.0F));
        int phase = (int) (level.getDayTime() / 24000L % 8L);
        float u0 = phase % 4 / 4.0F;
        float v0 = phase / 4 / 2.0F;
        RenderSystem.setShaderTexture(0, MOON_LOCATION);
        BufferUploader.drawWithShader(celestialQuad(matrix, 20.0F, -100.0F, u0, v0, u0 + 0.25F, v0 + 0.5F));
    }

    private static MeshData celestialQuad(Matrix4f matrix, float size, float height, float u0, float v0, float u1, float v1) {
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        builder.addVertex(matrix, -size, height, -size).setUv(u0, v0);
        builder.addVertex(matrix, size, height, -size).setUv(u1, v0);
        builder.addVertex(matrix, size, height, size).setUv(u1, v1);
        builder.addVertex(matrix, -size, height, size).setUv(u0, v1);
        return builder.build();
    }

    private void renderSectionLayer(RenderType renderType, double x, double y, double z, Matrix4f frustumMatrix,
            Matrix4f projectionMatrix) {
        renderType.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            shader.setDefaultUniforms(VertexFormat.Mode.QUADS, frustumMatrix, projectionMatrix, minecraft.getWindow());
            shader.apply();
            Uniform chunkOffset = shader.getUniform("ChunkOffset");
            // Sections are drawn in list order for every layer, whereas the game walks the
            // translucent layer backwards so that far sections are drawn first.
            for (SectionRenderDispatcher.RenderSection section : visibleSections) {
                if (section.getCompiled().isEmpty(renderType)) continue;
                BlockPos origin = section.getOrigin();
                if (chunkOffset != null)
                    chunkOffset.set((float) (origin.getX() - x), (float) (origin.getY() - y), (float) (origin.getZ() - z));
                VertexBuffer buffer = section.getBuffer(renderType);
                buffer.bind();
                buffer.draw();
            }
            shader.clear();
        }
        VertexBuffer.unbind();
        renderType.clearRenderState();
    }

    /** The clouds' layer is drawn by a renderer this host does not have: nothing is drawn. */
    public void renderClouds(PoseStack poseStack, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, float partialTick,
            double camX, double camY, double camZ) {
    }

    /** True once no visible section waits to be compiled. */
    public boolean hasRenderedAllSections() {
        for (SectionRenderDispatcher.RenderSection section : visibleSections)
            if (section.isDirty()) return false;
        return true;
    }

    /** The game's section occlusion graph takes in a newly compiled section; this host has no occlusion culling. */
    public void addRecentlyCompiledSection(SectionRenderDispatcher.RenderSection section) {
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        if (viewArea != null) viewArea.setDirty(sectionX, sectionY, sectionZ);
    }

    @Override
    public void close() {
        if (viewArea != null) viewArea.releaseAllBuffers();
        viewArea = null;
        visibleSections.clear();
        sectionRenderDispatcher.close();
    }
}
