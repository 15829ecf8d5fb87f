/*
 * Draws clouds in two passes: a trace shader ray-marches the cloud layer into a half-resolution
 * RGBA8 framebuffer, and a composite shader blends that texture onto the main render target with
 * premultiplied alpha. Shaders and their uniform handles arrive through the registration
 * callbacks, which also start building a tileable 256x256 density map on a background thread. The
 * first render call that finds the map finished uploads it together with the fullscreen triangle.
 * Each frame, render derives layer, wind, weather, sky and fog values, computes a screen rectangle
 * whose rays can reach the layer to scissor both passes, and estimates sunlight transmission on
 * the CPU from a copy of the map. All state is static and shared; GL work runs on the render
 * thread, and failures clear lastRenderSucceeded and back off retries for two seconds, so isReady
 * reports false.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static state and methods; the private constructor prevents instances.
 */
public final class InstancedCloudRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("InstancedCloudRenderer");
    /**
     * Must stay a power of two: sampleDensityLevel wraps indices with a size-1 mask, and the CPU
     * mip chain halves it four times, down to 16.
     */
    private static final int NOISE_SIZE = 256;
    /**
     * Base seed for the fbm octaves; each octave adds a fixed multiple of its index, so no two
     * octaves share a lattice.
     */
    private static final int NOISE_SEED = 0x56A91D3;
    /**
     * One triangle with corners (-1,-1), (3,-1) and (-1,3) covers the whole clip square [-1,1]²;
     * the part outside is clipped away, so three vertices fill the viewport with no diagonal seam.
     */
    private static final float[] FULLSCREEN_TRIANGLE = new float[] {
            -1.0F, -1.0F, 0.0F,
            3.0F, -1.0F, 0.0F,
            -1.0F, 3.0F, 0.0F
    };

    /**
     * Volatile, and render reads both into locals first, so a reload that nulls them partway
     * through a frame does not swap the shader in the middle of a pass.
     */
    private static volatile ShaderInstance traceShader;
    private static volatile ShaderInstance compositeShader;
    private static Uniform inverseProjectionUniform;
    private static Uniform cameraLookUniform;
    private static Uniform cameraUpUniform;
    private static Uniform cameraLeftUniform;
    private static Uniform cameraXZUniform;
    private static Uniform cameraYUniform;
    private static Uniform layerUniform;
    private static Uniform windUniform;
    private static Uniform weatherUniform;
    private static Uniform sunDirectionUniform;
    private static Uniform skyColorUniform;
    private static Uniform stepCountUniform;
    private static Uniform fogRangeUniform;
    private static Uniform fogColorUniform;
    private static Uniform fogShapeUniform;
    /**
     * True only when all fifteen uniforms above were found; render refuses to run without it.
     */
    private static boolean traceUniformsReady;

    private static int fullscreenVao;
    private static int fullscreenVbo;
    private static int densityTexture;
    /**
     * Set only after the VAO, the VBO and the density texture have all been created and stored.
     */
    private static boolean staticResourcesReady;

    private static int traceFramebuffer;
    private static int traceColorTexture;
    /**
     * Sized to half the main target, rounded up; isReady compares these against the current window
     * size.
     */
    private static int traceWidth;
    private static int traceHeight;
    /**
     * CPU copy of the density channel, assigned only after a successful upload; being non-null
     * also stops beginDensityPreparation from starting another generation.
     */
    private static byte[] densityPixels;
    /**
     * Second channel of the density texture; written by the background generation task and rebuilt
     * during upload if it is missing or has the wrong length.
     */
    private static byte[] cloudJitterPixels;
    /**
     * Five CPU mip levels, 256 down to 16 texels per side, read only by the transmission estimate.
     */
    private static byte[][] densityMipPixels;
    /**
     * Pending or finished background generation; cleared after a failure so the next call can
     * start over.
     */
    private static volatile CompletableFuture<byte[]> densityPreparation;
    private static float directionalLightTransmission = 1.0F;
    /**
     * Frame id of the last successful render; Long.MIN_VALUE means no frame, so the getter returns
     * 1.0.
     */
    private static long directionalTransmissionFrame = Long.MIN_VALUE;
    private static float capturedSkyRed;
    private static float capturedSkyGreen;
    private static float capturedSkyBlue;
    /**
     * Frame id that the captured sky color belongs to; render uses the captured values only when
     * this equals the current frame.
     */
    private static long capturedSkyColorFrame = Long.MIN_VALUE;

    private static volatile boolean lastRenderSucceeded;
    /**
     * Limits error logging to one message until a render succeeds or a reload resets it.
     */
    private static boolean failureLogged;
    private static final long FAILURE_RETRY_NANOS = 2_000_000_000L;
    private static long staticRetryAfterNanos;
    private static long targetRetryAfterNanos;
    /**
     * The target back-off applies only to this exact size; a different requested size retries at
     * once.
     */
    private static int failedTargetWidth;
    private static int failedTargetHeight;
    /**
     * Scratch matrix shared by one frame: render writes it before computeCloudScreenBounds and
     * setTraceUniforms read it, so those calls must follow the inversion.
     */
    private static final Matrix4f INVERSE_PROJECTION = new Matrix4f();
    /**
     * Bounds in normalized device coordinates. The fullscreen flag turns scissoring off, and the
     * empty flag makes render skip both draws.
     */
    private static boolean cloudBoundsFullscreen = true;
    private static boolean cloudBoundsEmpty;
    private static int cloudBoundsPointCount;
    private static double cloudBoundsMinX;
    private static double cloudBoundsMinY;
    private static double cloudBoundsMaxX;
    private static double cloudBoundsMaxY;

    private InstancedCloudRenderer() {
    }

    /**
     * Makes unit 0 active and binds the texture there for editing, updating GL and
     * GlStateManager's cache together so the two stay in agreement. The return value packs the
     * previous active unit into the high 32 bits and the previous unit-0 texture into the low 32
     * bits, to be handed to restoreTexture0AfterEdit.
     */
    private static long bindTexture0ForEdit(int texture) {
        int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        final int previousTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GlStateManager._bindTexture(texture);
        // toUnsignedLong keeps a texture id with its top bit set from sign-extending into, and
        // overwriting, the active-unit half.
        return ((long) previousActiveTexture << 32) | Integer.toUnsignedLong(previousTexture0);
    }

    /**
     * Reverses bindTexture0ForEdit: rebinds the old texture on unit 0 first, then restores the old
     * active unit, so the rebinding lands on unit 0 and not on the unit being restored.
     */
    private static void restoreTexture0AfterEdit(long packedState) {
        final int previousActiveTexture = (int) (packedState >>> 32);
        final int previousTexture0 = (int) packedState;
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture0);
        GlStateManager._bindTexture(previousTexture0);
        GL13.glActiveTexture(previousActiveTexture);
        GlStateManager._activeTexture(previousActiveTexture);
    }

    /**
     * Stores the shader and looks up every uniform the trace needs by name; a name the shader
     * lacks yields a null handle, which leaves traceUniformsReady false.
     */
    public static void onRegisterTraceShader(ShaderInstance shader) {
        traceShader = shader;
        inverseProjectionUniform = shader.getUniform("uInvProjection");
        cameraLookUniform = shader.getUniform("uCameraLook");
        cameraUpUniform = shader.getUniform("uCameraUp");
        cameraLeftUniform = shader.getUniform("uCameraLeft");
        cameraXZUniform = shader.getUniform("uCameraXZ");
        cameraYUniform = shader.getUniform("uCameraY");
        layerUniform = shader.getUniform("uLayer");
        windUniform = shader.getUniform("uWind");
        weatherUniform = shader.getUniform("uWeather");
        sunDirectionUniform = shader.getUniform("uSunDirection");
        skyColorUniform = shader.getUniform("uSkyColor");
        stepCountUniform = shader.getUniform("uStepCount");
        fogRangeUniform = shader.getUniform("uFogRange");
        fogColorUniform = shader.getUniform("uFogColor");
        fogShapeUniform = shader.getUniform("uFogShape");
        traceUniformsReady = inverseProjectionUniform != null
                && cameraLookUniform != null
                && cameraUpUniform != null
                && cameraLeftUniform != null
                && cameraXZUniform != null
                && cameraYUniform != null
                && layerUniform != null
                && windUniform != null
                && weatherUniform != null
                && sunDirectionUniform != null
                && skyColorUniform != null
                && stepCountUniform != null
                && fogRangeUniform != null
                && fogColorUniform != null
                && fogShapeUniform != null;
        // Forces isReady false until a render with the new shader completes.
        lastRenderSucceeded = false;
        if (traceUniformsReady) {
            // Density generation starts here so the map is likely finished by the first render.
            beginDensityPreparation();
            LOGGER.info("[Clouds] Registered half-resolution trace shader");
        } else {
            LOGGER.error("[Clouds] Trace shader is missing one or more required uniforms; vanilla clouds remain active");
        }
    }

    /**
     * The composite shader needs no uniform lookups here; registering it still invalidates the
     * last success.
     */
    public static void onRegisterCompositeShader(ShaderInstance shader) {
        compositeShader = shader;
        lastRenderSucceeded = false;
        LOGGER.info("[Clouds] Registered one-tap clarity composite shader");
    }

    /**
     * Drops the shaders, uniform handles and failure back-offs so newly registered shaders get an
     * immediate attempt. GL objects and the CPU density copies stay, and render recreates only
     * what is missing.
     */
    public static void onResourceReloadStart() {
        traceShader = null;
        compositeShader = null;
        clearUniformReferences();
        traceUniformsReady = false;
        lastRenderSucceeded = false;
        directionalLightTransmission = 1.0F;
        directionalTransmissionFrame = Long.MIN_VALUE;
        capturedSkyColorFrame = Long.MIN_VALUE;
        failureLogged = false;
        staticRetryAfterNanos = 0L;
        targetRetryAfterNanos = 0L;
        failedTargetWidth = 0;
        failedTargetHeight = 0;
    }

    /**
     * Reports whether the last render drew with the current shaders into a target of the current
     * half size. For example, resizing the window from 1920 to 1921 wide asks for 961 instead of
     * 960, so this returns false until the next render rebuilds the target.
     */
    public static boolean isReady() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (traceShader == null
                || compositeShader == null
                || !traceUniformsReady
                || !staticResourcesReady
                || traceFramebuffer == 0
                || traceColorTexture == 0
                || !lastRenderSucceeded) {
            return false;
        }
        // (w + 1) / 2 rounds up (1921 gives 961), and max(1, …) keeps a 1-pixel target for tiny
        // views.
        final int wantedWidth = Math.max(1, (minecraft.getMainRenderTarget().viewWidth + 1) / 2);
        final int wantedHeight = Math.max(1, (minecraft.getMainRenderTarget().viewHeight + 1) / 2);
        return traceWidth == wantedWidth && traceHeight == wantedHeight;
    }

    /**
     * Stores a sky color tagged with the current frame id; render prefers it over querying the
     * level, but only within the same frame.
     */
    public static void captureSkyColor(final Vec3 skyColor) {
        if (skyColor == null) return;
        capturedSkyRed = (float) skyColor.x;
        capturedSkyGreen = (float) skyColor.y;
        capturedSkyBlue = (float) skyColor.z;
        capturedSkyColorFrame = RenderProfiler.getRenderFrameId();
    }

    /**
     * Returns true when clouds were drawn, or when no pixel could see the layer; false means
     * nothing was drawn this frame and lastRenderSucceeded is cleared.
     */
    public static boolean render(final Matrix4f projectionMatrix, final float partialTick) {
        final ShaderInstance trace = traceShader;
        final ShaderInstance composite = compositeShader;
        final Minecraft minecraft = Minecraft.getInstance();
        if (trace == null
                || composite == null
                || !traceUniformsReady
                || minecraft.level == null
                || minecraft.player == null) {
            // Resets transmission to 1, meaning no cloud shadow, while the world or shaders are
            // absent.
            lastRenderSucceeded = false;
            directionalLightTransmission = 1.0F;
            return false;
        }

        final int outputWidth = minecraft.getMainRenderTarget().viewWidth;
        final int outputHeight = minecraft.getMainRenderTarget().viewHeight;
        // A zero-sized target, such as a minimized window, has nothing to draw into.
        if (outputWidth <= 0 || outputHeight <= 0) {
            lastRenderSucceeded = false;
            return false;
        }

        // Asserted after the cheap early returns; everything after this touches GL.
        RenderSystem.assertOnRenderThread();
        // Track the shader currently applied so finally can clear it if an exception interrupts a
        // draw.
        ShaderInstance appliedTrace = null;
        ShaderInstance appliedComposite = null;
        boolean mainTargetBound = false;
        try {
            if (!ensureStaticResources()) {
                lastRenderSucceeded = false;
                return false;
            }
            // Half size rounded up, matching the computation in isReady.
            final int wantedWidth = Math.max(1, (outputWidth + 1) / 2);
            final int wantedHeight = Math.max(1, (outputHeight + 1) / 2);
            if (!ensureTraceTarget(wantedWidth, wantedHeight)) {
                lastRenderSucceeded = false;
                return false;
            }

            // A determinant that is near zero or not finite means the projection cannot be
            // inverted usefully, so the frame is skipped.
            final float projectionDeterminant = projectionMatrix.determinant();
            if (!Float.isFinite(projectionDeterminant) || Math.abs(projectionDeterminant) < 1.0e-8F) {
                lastRenderSucceeded = false;
                return false;
            }
            // Inverted in place after copying, leaving the caller's matrix unchanged.
            INVERSE_PROJECTION.set(projectionMatrix).invert();

            final Camera camera = minecraft.gameRenderer.getMainCamera();
            final Vector3f look = camera.getLookVector();
            final Vector3f up = camera.getUpVector();
            final Vector3f left = camera.getLeftVector();
            final Vec3 cameraPosition = camera.getPosition();

            // Refreshes the cached config before any of its cloud fields are read.
            FrameConfigCache.refreshClouds();
            final float cloudHeight = FrameConfigCache.cloudHeight;
            final float scale = FrameConfigCache.cloudScale;
            final float opacity = FrameConfigCache.cloudOpacity;
            final float speed = FrameConfigCache.cloudSpeed;
            final int amount = FrameConfigCache.cloudAmount;
            final int quality = FrameConfigCache.cloudQuality;
            // Trace step count grows by two per quality level: quality 3 gives 12 steps.
            final int steps = 6 + quality * 2;
            final boolean weatherAware = FrameConfigCache.cloudWeatherAware;
            final float rain = weatherAware ? minecraft.level.getRainLevel(partialTick) : 0.0F;
            final float thunder = weatherAware ? minecraft.level.getThunderLevel(partialTick) : 0.0F;
            // Storm strength is the larger of rain and thunder, clamped to 0..1, and is always 0
            // when weather awareness is off.
            final float storm = Mth.clamp(Math.max(rain, thunder), 0.0F, 1.0F);
            final float stormSpeed = FrameConfigCache.cloudStormSpeedMultiplier;
            final float stormDarkness = FrameConfigCache.cloudStormDarkness;
            // Blends the speed multiplier from 1 at no storm to stormSpeed at full storm: storm
            // 0.5 with stormSpeed 3 gives speed × 2.
            final float effectiveSpeed = speed * (1.0F + storm * (stormSpeed - 1.0F));
            // Maps amount 20..200 to 0..1 and then to coverage 0.26..0.82; amount 110 gives 0.5
            // and coverage 0.54, plus up to 0.08 in a storm, capped at 0.90.
            final float amount01 = (amount - 20.0F) / 180.0F;
            float coverage = Mth.lerp(amount01, 0.26F, 0.82F);
            coverage = Math.min(0.90F, coverage + storm * 0.08F);

            // At scale 1 the layer is 40 blocks thick and one tile of the density map spans 300
            // blocks.
            final float layerThickness = 26.0F + scale * 14.0F;
            final float densityWorldScale = 300.0F * scale;
            // Runs after INVERSE_PROJECTION is set, because the bounds come from the inverse
            // projection.
            computeCloudScreenBounds(look, up, left, (float) cameraPosition.y, cloudHeight, layerThickness);
            // The density map tiles with period densityWorldScale, so wrapping the camera into one
            // tile leaves the pattern unchanged while keeping the float uniforms small: x = -50
            // with a period of 300 becomes 250.
            final double cameraXWrapped = positiveModulo(cameraPosition.x, densityWorldScale);
            final double cameraZWrapped = positiveModulo(cameraPosition.z, densityWorldScale);

            // Adding partialTick lets the wind move smoothly between game ticks.
            final double ticks = minecraft.level.getGameTime() + partialTick;
            // Wind advances 0.075 blocks per tick times the effective speed, and Z drifts at 0.31
            // of the X rate; at speed 1 and 2000 ticks, X is 150. Both are wrapped into one tile.
            final double windPhase = ticks * 0.075D * effectiveSpeed;
            final float windX = (float) positiveModulo(windPhase, densityWorldScale);
            final float windZ = (float) positiveModulo(windPhase * 0.31D, densityWorldScale);

            final Vector3f sun = SunShadowSystem.getSunDirection();
            final Vector3f directionalLight = SunShadowSystem.getLightDirection();
            // Daylight ramps linearly from 0 at sun.y ≈ -0.165 to 1 at sun.y ≈ 0.424.
            final float daylight = Mth.clamp(sun.y * 1.7F + 0.28F, 0.0F, 1.0F);
            final long frameId = RenderProfiler.getRenderFrameId();
            final float skyRed;
            final float skyGreen;
            final float skyBlue;
            // Uses the color captured this frame, if any; otherwise it asks the level for its sky
            // color.
            if (capturedSkyColorFrame == frameId) {
                skyRed = capturedSkyRed;
                skyGreen = capturedSkyGreen;
                skyBlue = capturedSkyBlue;
            } else {
                final Vec3 levelSky = minecraft.level.getSkyColor(cameraPosition, partialTick);
                skyRed = (float) levelSky.x;
                skyGreen = (float) levelSky.y;
                skyBlue = (float) levelSky.z;
            }
            // Read the current fog state before binding our own framebuffer.
            final float[] fogColor = RenderSystem.getShaderFogColor();
            // Falls back to one tile width when the terrain fog end is not finite or not positive.
            float terrainFogEnd = RenderSystem.getShaderFogEnd();
            if (!Float.isFinite(terrainFogEnd) || terrainFogEnd <= 0.0F) {
                terrainFogEnd = densityWorldScale;
            }
            // Vertical distance from the camera to the layer center, plus the layer thickness.
            final float altitudeSpan = Math.abs(cloudHeight - (float) cameraPosition.y) + layerThickness;
            // Cloud fog starts beyond the terrain fog distance and fades distant clouds out.
            final float cloudFogStart = Math.max(densityWorldScale, Math.max(terrainFogEnd * 1.5F, altitudeSpan));
            // Example: scale 1, terrain fog end 192, camera y 64, cloud height 192 and thickness
            // 40 give an altitude span of 168, a start of max(300, max(288, 168)) = 300, and an
            // end of max(1800, 300 + 750) = 1800.
            final float cloudFogEnd = Math.max(densityWorldScale * 6.0F, cloudFogStart + densityWorldScale * 2.5F);
            // The shader's sun uniform receives the light direction, while the CPU estimate below
            // uses the sun direction itself.
            setTraceUniforms(
                    look,
                    up,
                    left,
                    (float) cameraXWrapped,
                    (float) cameraZWrapped,
                    (float) cameraPosition.y,
                    cloudHeight,
                    layerThickness,
                    densityWorldScale,
                    coverage,
                    windX,
                    windZ,
                    storm,
                    stormDarkness,
                    opacity,
                    daylight,
                    directionalLight,
                    skyRed,
                    skyGreen,
                    skyBlue,
                    steps,
                    cloudFogStart,
                    cloudFogEnd,
                    fogColor[0],
                    fogColor[1],
                    fogColor[2],
                    RenderSystem.getShaderFogShape().getIndex()
            );
            // Runs every frame, even when nothing will be drawn, so the shadow value always
            // matches the current camera and sun.
            directionalLightTransmission = estimateDirectionalLightTransmission(
                    (float) cameraXWrapped,
                    (float) cameraZWrapped,
                    (float) cameraPosition.y,
                    cloudHeight,
                    layerThickness,
                    densityWorldScale,
                    coverage,
                    windX,
                    windZ,
                    opacity,
                    sun
            );

            // No ray can reach the layer, so both passes are skipped; this still counts as success
            // and stamps the transmission frame, and finally still restores the GL state.
            if (cloudBoundsEmpty) {
                lastRenderSucceeded = true;
                directionalTransmissionFrame = frameId;
                failureLogged = false;
                return true;
            }

            // Stage 1: trace clouds into the half-resolution target.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, traceFramebuffer);
            // Viewport matches the half-size target, not the window.
            GlStateManager._viewport(0, 0, wantedWidth, wantedHeight);
            // Scissor padding is 3 pixels in the trace target and 1 pixel in the full-size output
            // below.
            applyCloudScissor(wantedWidth, wantedHeight, 3);
            GlStateManager._colorMask(true, true, true, true);
            // Blending off so the trace overwrites its target; depth and culling off so the single
            // triangle always rasterizes.
            GlStateManager._disableBlend();
            GlStateManager._disableDepthTest();
            GlStateManager._disableCull();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            // The density texture must be on unit 0 before apply, which uploads the uniforms set
            // above.
            RenderSystem.bindTexture(densityTexture);
            appliedTrace = trace;
            trace.apply();
            GL30.glBindVertexArray(fullscreenVao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            // Cleared right after the draw, and the tracking variable is nulled so finally does
            // not clear it twice.
            trace.clear();
            appliedTrace = null;

            // Stage 2: premultiplied-alpha composite of the traced clouds onto the main target.
            minecraft.getMainRenderTarget().bindWrite(true);
            mainTargetBound = true;
            applyCloudScissor(outputWidth, outputHeight, 1);
            GlStateManager._enableBlend();
            // Source factor ONE with ONE_MINUS_SRC_ALPHA treats the traced color as premultiplied:
            // cloud rgb 0.4 at alpha 0.5 over a scene value of 0.8 gives 0.4 + 0.8 × 0.5 = 0.8.
            GlStateManager._blendFuncSeparate(
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA
            );
            // Sets the add equation explicitly rather than relying on whatever equation earlier
            // code left.
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            GlStateManager._disableDepthTest();
            GlStateManager._disableCull();
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(traceColorTexture);
            appliedComposite = composite;
            composite.apply();
            GL30.glBindVertexArray(fullscreenVao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            composite.clear();
            appliedComposite = null;
            // Success marks isReady true and lets the getter return this frame's transmission.
            lastRenderSucceeded = true;
            directionalTransmissionFrame = frameId;
            failureLogged = false;
            return true;
        } catch (final Throwable failure) {
            lastRenderSucceeded = false;
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.error("[Clouds] Half-resolution pipeline failed; leaving the vanilla cloud path unsuppressed", failure);
            }
            return false;
        } finally {
            // Clears a shader left applied by an interrupted pass; errors from clear are swallowed
            // so they cannot replace the original failure.
            if (appliedComposite != null) {
                try { appliedComposite.clear(); } catch (final Throwable ignored) {}
            }
            if (appliedTrace != null) {
                try { appliedTrace.clear(); } catch (final Throwable ignored) {}
            }
            // Runs on every exit from the try block, including the early returns inside it.
            restoreAfterSkyBaseline(minecraft, mainTargetBound);
        }
    }

    /**
     * Returns GL to a default baseline: main target bound for writing, scissor off, depth test and
     * depth writes on, culling on, blending off with the default function, unit 0 with no texture,
     * and no array buffer, vertex array or program bound. The flag avoids rebinding the main
     * target when the composite pass already did.
     */
    private static void restoreAfterSkyBaseline(final Minecraft minecraft, final boolean mainTargetAlreadyBound) {
        if (!mainTargetAlreadyBound) {
            minecraft.getMainRenderTarget().bindWrite(true);
        }
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._disableScissorTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        RenderSystem.bindTexture(0);
        // Clears the uploader's cached buffer, so the next draw binds its own buffer instead of
        // assuming one that this pass replaced.
        BufferUploader.invalidate();
        VertexBuffer.unbind();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL20.glUseProgram(0);
    }

    /**
     * Derives a screen-space rectangle covering the part of the view whose rays head toward the
     * cloud layer, from the sign of the ray's vertical component at the clip-space corners and
     * edges. Inside the layer the whole screen is used.
     */
    private static void computeCloudScreenBounds(
            final Vector3f look,
            final Vector3f up,
            final Vector3f left,
            final float cameraY,
            final float cloudHeight,
            final float layerThickness
    ) {
        // Clamped to at least 1 block, so a very thin layer still has a range in which the camera
        // counts as inside.
        final double halfThickness = Math.max(layerThickness * 0.5D, 1.0D);
        final double layerBottom = cloudHeight - halfThickness;
        final double layerTop = cloudHeight + halfThickness;
        // Inside the layer, rays in any direction can meet cloud, so the whole screen is used.
        if (cameraY >= layerBottom && cameraY <= layerTop) {
            setFullscreenCloudBounds();
            return;
        }

        // Below the layer, rays must point up (side +1); above it, rays must point down (side -1).
        final double side = cameraY < layerBottom ? 1.0D : -1.0D;
        // a, b and c make the world-space vertical component of the view ray through NDC point (x,
        // y) at depth 1 a linear function a·x + b·y + c. View +x is -left, +y is up and -z is
        // look; JOML's mCR is column C, row R. Scaling by side makes a non-negative value mean the
        // ray heads toward the layer.
        final double a = side * (-left.y * INVERSE_PROJECTION.m00()
                + up.y * INVERSE_PROJECTION.m01()
                - look.y * INVERSE_PROJECTION.m02());
        final double b = side * (-left.y * INVERSE_PROJECTION.m10()
                + up.y * INVERSE_PROJECTION.m11()
                - look.y * INVERSE_PROJECTION.m12());
        final double c = side * (-left.y * (INVERSE_PROJECTION.m20() + INVERSE_PROJECTION.m30())
                + up.y * (INVERSE_PROJECTION.m21() + INVERSE_PROJECTION.m31())
                - look.y * (INVERSE_PROJECTION.m22() + INVERSE_PROJECTION.m32()));
        // A non-finite coefficient makes the bounds unusable, so the whole screen is used instead.
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)) {
            setFullscreenCloudBounds();
            return;
        }

        // Expand by a negligible clip-space quantum so corners on the zero plane are never culled
        // by floating-point round-off.
        final double numericalPad = 1.0e-7D * (Math.abs(a) + Math.abs(b) + Math.abs(c) + 1.0D);
        // The function evaluated at the four screen corners: (-1,-1), (1,-1), (1,1) and (-1,1).
        final double f00 = -a - b + c + numericalPad;
        final double f10 = a - b + c + numericalPad;
        final double f11 = a + b + c + numericalPad;
        final double f01 = -a + b + c + numericalPad;
        // Resets the bounds to an empty accumulator before the corners and crossings are added.
        cloudBoundsFullscreen = false;
        cloudBoundsEmpty = false;
        cloudBoundsPointCount = 0;
        cloudBoundsMinX = Double.POSITIVE_INFINITY;
        cloudBoundsMinY = Double.POSITIVE_INFINITY;
        cloudBoundsMaxX = Double.NEGATIVE_INFINITY;
        cloudBoundsMaxY = Double.NEGATIVE_INFINITY;

        // Because the function is linear, the region where it is non-negative is a convex polygon
        // whose vertices are the qualifying corners plus the edge crossings. For example, below
        // the layer looking level, only b > 0 matters, so the top corners and the crossings near y
        // = 0 give a rectangle spanning x -1..1 and y ≈ 0..1.
        if (f00 >= 0.0D) includeCloudBoundsPoint(-1.0D, -1.0D);
        if (f10 >= 0.0D) includeCloudBoundsPoint(1.0D, -1.0D);
        if (f11 >= 0.0D) includeCloudBoundsPoint(1.0D, 1.0D);
        if (f01 >= 0.0D) includeCloudBoundsPoint(-1.0D, 1.0D);
        includeCloudBoundsEdge(-1.0D, -1.0D, f00, 1.0D, -1.0D, f10);
        includeCloudBoundsEdge(1.0D, -1.0D, f10, 1.0D, 1.0D, f11);
        includeCloudBoundsEdge(1.0D, 1.0D, f11, -1.0D, 1.0D, f01);
        includeCloudBoundsEdge(-1.0D, 1.0D, f01, -1.0D, -1.0D, f00);

        // No corner or crossing qualified, so every ray points away from the layer.
        if (cloudBoundsPointCount == 0) {
            cloudBoundsEmpty = true;
            return;
        }
        // Crossings already lie on the screen edges; the clamp only guards against round-off
        // pushing a value past ±1.
        cloudBoundsMinX = Math.max(-1.0D, cloudBoundsMinX);
        cloudBoundsMinY = Math.max(-1.0D, cloudBoundsMinY);
        cloudBoundsMaxX = Math.min(1.0D, cloudBoundsMaxX);
        cloudBoundsMaxY = Math.min(1.0D, cloudBoundsMaxY);
    }

    /**
     * Marks the bounds as the whole screen; the point count of 4 stands for the four corners.
     */
    private static void setFullscreenCloudBounds() {
        cloudBoundsFullscreen = true;
        cloudBoundsEmpty = false;
        cloudBoundsPointCount = 4;
        cloudBoundsMinX = -1.0D;
        cloudBoundsMinY = -1.0D;
        cloudBoundsMaxX = 1.0D;
        cloudBoundsMaxY = 1.0D;
    }

    /**
     * Grows the bounding box to include the point and counts it.
     */
    private static void includeCloudBoundsPoint(final double x, final double y) {
        cloudBoundsMinX = Math.min(cloudBoundsMinX, x);
        cloudBoundsMinY = Math.min(cloudBoundsMinY, y);
        cloudBoundsMaxX = Math.max(cloudBoundsMaxX, x);
        cloudBoundsMaxY = Math.max(cloudBoundsMaxY, y);
        cloudBoundsPointCount++;
    }

    /**
     * Adds the point where the linear function crosses zero along the edge from a to b, found as t
     * = fa / (fa - fb). With fa = 2 and fb = -6, t = 0.25, a quarter of the way from a.
     */
    private static void includeCloudBoundsEdge(
            final double ax,
            final double ay,
            final double fa,
            final double bx,
            final double by,
            final double fb
    ) {
        // Endpoints with the same sign have no crossing; a value of zero counts as non-negative.
        if (fa < 0.0D == fb < 0.0D) return;
        final double denominator = fa - fb;
        // A vanishing or non-finite denominator would make t meaningless, so the edge is skipped.
        if (!Double.isFinite(denominator) || Math.abs(denominator) < 1.0e-20D) return;
        final double t = fa / denominator;
        includeCloudBoundsPoint(ax + (bx - ax) * t, ay + (by - ay) * t);
    }

    /**
     * Converts the NDC bounds to pixels, flooring the minimum and ceiling the maximum, then pads
     * and clamps. With width 960 and x bounds -0.5..0.25 and padding 3, the box runs from 237 to
     * 603. When the result covers the whole target, scissoring is turned off instead. An enabled
     * scissor is left on until restoreAfterSkyBaseline.
     */
    private static void applyCloudScissor(final int width, final int height, final int padding) {
        if (cloudBoundsFullscreen) {
            GlStateManager._disableScissorTest();
            return;
        }
        final int x0 = clampPixel((int) Math.floor((cloudBoundsMinX * 0.5D + 0.5D) * width) - padding, width);
        final int y0 = clampPixel((int) Math.floor((cloudBoundsMinY * 0.5D + 0.5D) * height) - padding, height);
        final int x1 = clampPixel((int) Math.ceil((cloudBoundsMaxX * 0.5D + 0.5D) * width) + padding, width);
        final int y1 = clampPixel((int) Math.ceil((cloudBoundsMaxY * 0.5D + 0.5D) * height) + padding, height);
        if (x0 == 0 && y0 == 0 && x1 == width && y1 == height) {
            GlStateManager._disableScissorTest();
            return;
        }
        GlStateManager._enableScissorTest();
        // max(0, …) keeps the box size non-negative.
        GlStateManager._scissorBox(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
    }

    /**
     * Clamps a pixel coordinate into 0..extent inclusive, since extent is a valid exclusive box
     * edge.
     */
    private static int clampPixel(final int value, final int extent) {
        return Math.max(0, Math.min(value, extent));
    }

    /**
     * Stages the values on the cached uniform handles; they reach the GPU when trace.apply() runs.
     * The layer uniform packs height, thickness, tile size and coverage, and the weather uniform
     * packs storm, storm darkness, opacity and daylight.
     */
    private static void setTraceUniforms(
            final Vector3f look,
            final Vector3f up,
            final Vector3f left,
            final float cameraX,
            final float cameraZ,
            final float cameraY,
            final float cloudHeight,
            final float thickness,
            final float worldScale,
            final float coverage,
            final float windX,
            final float windZ,
            final float storm,
            final float stormDarkness,
            final float opacity,
            final float daylight,
            final Vector3f sun,
            final float skyR,
            final float skyG,
            final float skyB,
            final int steps,
            final float fogStart,
            final float fogEnd,
            final float fogR,
            final float fogG,
            final float fogB,
            final int fogShape
    ) {
        if (inverseProjectionUniform != null) inverseProjectionUniform.set(INVERSE_PROJECTION);
        if (cameraLookUniform != null) cameraLookUniform.set(look.x, look.y, look.z);
        if (cameraUpUniform != null) cameraUpUniform.set(up.x, up.y, up.z);
        if (cameraLeftUniform != null) cameraLeftUniform.set(left.x, left.y, left.z);
        if (cameraXZUniform != null) cameraXZUniform.set(cameraX, cameraZ);
        if (cameraYUniform != null) cameraYUniform.set(cameraY);
        if (layerUniform != null) layerUniform.set(cloudHeight, thickness, worldScale, coverage);
        if (windUniform != null) windUniform.set(windX, windZ);
        if (weatherUniform != null) weatherUniform.set(storm, stormDarkness, opacity, daylight);
        if (sunDirectionUniform != null) sunDirectionUniform.set(sun.x, sun.y, sun.z);
        if (skyColorUniform != null) skyColorUniform.set(skyR, skyG, skyB);
        if (stepCountUniform != null) stepCountUniform.set(steps);
        if (fogRangeUniform != null) fogRangeUniform.set(fogStart, fogEnd);
        if (fogColorUniform != null) fogColorUniform.set(fogR, fogG, fogB);
        if (fogShapeUniform != null) fogShapeUniform.set(fogShape);
    }

    /**
     * Creates the fullscreen triangle VAO/VBO and the density texture once. If the background map
     * is unfinished it returns false without a back-off, so the next frame checks again. Handles
     * are stored in the fields only after all three succeed; after a failure the partial objects
     * are deleted and retries wait two seconds.
     */
    private static boolean ensureStaticResources() {
        if (staticResourcesReady) return true;
        final long now = System.nanoTime();
        if (now < staticRetryAfterNanos) return false;
        final byte[] preparedDensity;
        try {
            preparedDensity = getPreparedDensityPixels();
        } catch (final Throwable failure) {
            staticRetryAfterNanos = now + FAILURE_RETRY_NANOS;
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.error("[Clouds] Failed to prepare the deterministic density map", failure);
            }
            return false;
        }
        // Null means generation is still running; no back-off is set.
        if (preparedDensity == null) return false;
        int newVao = 0;
        int newVbo = 0;
        int newDensityTexture = 0;
        try {
            newVao = GL30.glGenVertexArrays();
            newVbo = GL15.glGenBuffers();
            GL30.glBindVertexArray(newVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, newVbo);
            // The off-heap buffer is freed right after glBufferData copies the vertices to the
            // GPU.
            final FloatBuffer vertices = MemoryUtil.memAllocFloat(FULLSCREEN_TRIANGLE.length);
            try {
                vertices.put(FULLSCREEN_TRIANGLE).flip();
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(vertices);
            }
            // Attribute 0 reads three floats with a 12-byte stride; this layout is recorded into
            // the VAO bound above.
            GL20.glEnableVertexAttribArray(0);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 3 * Float.BYTES, 0L);
            newDensityTexture = createDensityTexture(preparedDensity);
            // A zero handle means the object was not created, so it is handled like any other
            // failure and cleaned up.
            if (newVao == 0 || newVbo == 0 || newDensityTexture == 0) {
                throw new IllegalStateException("OpenGL returned a zero cloud resource handle");
            }
            fullscreenVao = newVao;
            fullscreenVbo = newVbo;
            densityTexture = newDensityTexture;
            staticResourcesReady = true;
            staticRetryAfterNanos = 0L;
            LOGGER.info("[Clouds] Created clean-room seamless {}x{} RG8 density/coherent-jitter map",
                    NOISE_SIZE, NOISE_SIZE);
            return true;
        } catch (final Throwable failure) {
            // Deletes whatever was created before the failure; the fields still hold the previous
            // values.
            staticRetryAfterNanos = System.nanoTime() + FAILURE_RETRY_NANOS;
            if (newDensityTexture != 0) GlStateManager._deleteTexture(newDensityTexture);
            if (newVbo != 0) GL15.glDeleteBuffers(newVbo);
            if (newVao != 0) GL30.glDeleteVertexArrays(newVao);
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.error("[Clouds] Failed to create static cloud resources", failure);
            }
            return false;
        }
    }

    /**
     * Synchronized so only one generation task is started. It does nothing once the map has been
     * uploaded or while a live future exists, and it restarts after a cancelled or failed task.
     * The task runs on the common fork-join pool.
     */
    private static synchronized void beginDensityPreparation() {
        if (densityPixels != null) return;
        final CompletableFuture<byte[]> current = densityPreparation;
        if (current == null || current.isCancelled() || current.isCompletedExceptionally()) {
            densityPreparation = CompletableFuture.supplyAsync(InstancedCloudRenderer::generateDensityPixels);
        }
    }

    /**
     * Never blocks: join is called only after isDone. On failure the future is cleared, but only
     * if no other call has replaced it, and the exception is rethrown so ensureStaticResources
     * applies its back-off.
     */
    private static byte[] getPreparedDensityPixels() {
        beginDensityPreparation();
        final CompletableFuture<byte[]> current = densityPreparation;
        if (current == null || !current.isDone()) return null;
        try {
            return current.join();
        } catch (final CompletionException failure) {
            synchronized (InstancedCloudRenderer.class) {
                if (densityPreparation == current) densityPreparation = null;
            }
            throw failure;
        }
    }

    /**
     * Builds the density channel from five value-noise octaves, with periods 4 to 64 and halving
     * weights, mixed 82/18 with cellular noise. The starting weight makes the weights sum to 1
     * (0.516129 × 1.9375), so the fbm stays within 0..1. Every noise wraps at the image edge, so
     * the map tiles.
     */
    private static byte[] generateDensityPixels() {
        final byte[] generatedPixels = new byte[NOISE_SIZE * NOISE_SIZE];
        for (int y = 0; y < NOISE_SIZE; y++) {
            for (int x = 0; x < NOISE_SIZE; x++) {
                float fbm = 0.0F;
                float weight = 0.516129F;
                int period = 4;
                for (int octave = 0; octave < 5; octave++) {
                    fbm += periodicValueNoise(x, y, period, NOISE_SEED + octave * 0x6D2B79F5) * weight;
                    weight *= 0.5F;
                    period *= 2;
                }
                final float cellular = periodicCellular(x, y, 18, 0x485B3964);
                // Remaps 0.18..0.84 to 0..1 with a smooth curve: an input of 0.51 gives 0.5,
                // stored as byte 128.
                final float density = smoothstep(0.18F, 0.84F, fbm * 0.82F + cellular * 0.18F);
                generatedPixels[y * NOISE_SIZE + x] = (byte) Mth.clamp(Math.round(density * 255.0F), 0, 255);
            }
        }
        // The second channel is generated in the same background task and published through the
        // static field.
        cloudJitterPixels = generateCloudJitterPixels();
        return generatedPixels;
    }

    /**
     * Two value-noise layers with periods 16 and 32, mixed 72/28; the result stays in 0..1, so
     * every byte is in 0..255.
     */
    private static byte[] generateCloudJitterPixels() {
        final byte[] result = new byte[NOISE_SIZE * NOISE_SIZE];
        final int coarseSeed = 0x3CCD60FE;
        final int detailSeed = 0x74AF38E8;
        for (int y = 0; y < NOISE_SIZE; y++) {
            for (int x = 0; x < NOISE_SIZE; x++) {
                final float coarse = periodicValueNoise(x, y, 16, coarseSeed);
                final float detail = periodicValueNoise(x, y, 32, detailSeed);
                final float jitter = coarse * 0.72F + detail * 0.28F;
                result[y * NOISE_SIZE + x] = (byte) Mth.clamp(Math.round(jitter * 255.0F), 0, 255);
            }
        }
        return result;
    }

    /**
     * Interleaves density and jitter into RG pairs (two bytes per texel) and uploads them as a
     * repeating, trilinear-filtered texture with a full mip chain. The unpack state is saved and
     * restored around the upload. The CPU copies and mip chain are stored only after the upload
     * succeeds.
     */
    private static int createDensityTexture(final byte[] generatedPixels) {
        byte[] generatedJitter = cloudJitterPixels;
        // Rebuilds the jitter channel if generation did not leave one of matching length.
        if (generatedJitter == null || generatedJitter.length != generatedPixels.length) {
            generatedJitter = generateCloudJitterPixels();
            cloudJitterPixels = generatedJitter;
        }
        final ByteBuffer pixels = MemoryUtil.memAlloc(generatedPixels.length * 2);
        // Other code may have changed these unpack settings; they are saved so the upload can use
        // tight defaults and then put them back.
        final int previousUnpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        final int previousUnpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        final int previousUnpackSkipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        final int previousUnpackSkipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int texture = 0;
        long textureState = 0L;
        boolean textureBound = false;
        try {
            for (int index = 0; index < generatedPixels.length; index++) {
                pixels.put(generatedPixels[index]);
                pixels.put(generatedJitter[index]);
            }
            pixels.flip();
            texture = GlStateManager._genTexture();
            textureState = bindTexture0ForEdit(texture);
            textureBound = true;
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            // Repeat wrapping matches the tiling of the map, so sampling at a tile edge blends
            // with the opposite edge.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
            // Level 8 is the 1x1 mip of a 256-texel map, so every generated level can be used.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12Compat.GL_TEXTURE_MAX_LEVEL, 8);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG8, NOISE_SIZE, NOISE_SIZE, 0,
                    GL30.GL_RG, GL11.GL_UNSIGNED_BYTE, pixels);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            // Setting densityPixels here also stops beginDensityPreparation from generating again.
            densityPixels = generatedPixels;
            densityMipPixels = buildDensityMipChain(generatedPixels);
            return texture;
        } catch (final Throwable failure) {
            // Deletes the half-made texture and rethrows to ensureStaticResources, which deletes
            // the other objects and sets the back-off.
            if (texture != 0) GlStateManager._deleteTexture(texture);
            throw failure;
        } finally {
            // Restores the texture binding and unpack state and frees the staging buffer on both
            // success and failure.
            if (textureBound) restoreTexture0AfterEdit(textureState);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, previousUnpackAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, previousUnpackRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, previousUnpackSkipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, previousUnpackSkipPixels);
            MemoryUtil.memFree(pixels);
        }
    }

    /**
     * Reuses the target when its size matches. Otherwise it builds a linear-filtered, edge-clamped
     * RGBA8 texture (a null pointer allocates storage without data) and a framebuffer around it.
     * The new handles are installed before the old ones are deleted, and a failed size waits two
     * seconds before it is tried again.
     */
    private static boolean ensureTraceTarget(final int width, final int height) {
        if (traceFramebuffer != 0 && traceColorTexture != 0 && traceWidth == width && traceHeight == height) {
            return true;
        }
        final long now = System.nanoTime();
        if (width == failedTargetWidth && height == failedTargetHeight && now < targetRetryAfterNanos) {
            return false;
        }

        int newTexture = 0;
        int newFramebuffer = 0;
        try {
            newTexture = GlStateManager._genTexture();
            final long textureState = bindTexture0ForEdit(newTexture);
            try {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12Compat.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12Compat.GL_CLAMP_TO_EDGE);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            } finally {
                restoreTexture0AfterEdit(textureState);
            }

            newFramebuffer = GL30.glGenFramebuffers();
            // Leaves the new framebuffer bound for drawing; render binds its own targets
            // afterwards and restoreAfterSkyBaseline rebinds the main one.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, newFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, newTexture, 0);
            final int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
            if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
                throw new IllegalStateException("Incomplete cloud framebuffer: 0x" + Integer.toHexString(status));
            }

            final int oldFramebuffer = traceFramebuffer;
            final int oldTexture = traceColorTexture;
            traceFramebuffer = newFramebuffer;
            traceColorTexture = newTexture;
            traceWidth = width;
            traceHeight = height;
            // Zeroed so the catch block cannot delete handles that now belong to the fields.
            newFramebuffer = 0;
            newTexture = 0;
            if (oldFramebuffer != 0) GL30.glDeleteFramebuffers(oldFramebuffer);
            if (oldTexture != 0) GlStateManager._deleteTexture(oldTexture);
            // The new target holds no traced image yet, so isReady stays false until a render
            // completes.
            lastRenderSucceeded = false;
            targetRetryAfterNanos = 0L;
            failedTargetWidth = 0;
            failedTargetHeight = 0;
            LOGGER.debug("[Clouds] Resized half-resolution target to {}x{}", width, height);
            return true;
        } catch (final Throwable failure) {
            targetRetryAfterNanos = System.nanoTime() + FAILURE_RETRY_NANOS;
            failedTargetWidth = width;
            failedTargetHeight = height;
            if (newFramebuffer != 0) GL30.glDeleteFramebuffers(newFramebuffer);
            if (newTexture != 0) GlStateManager._deleteTexture(newTexture);
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.error("[Clouds] Failed to create half-resolution target; leaving the vanilla cloud path unsuppressed", failure);
            }
            return false;
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so -50 % 300 is -50; adding the period gives 250.
     */
    private static double positiveModulo(final double value, final double period) {
        double result = value % period;
        return result < 0.0D ? result + period : result;
    }

    /**
     * Value noise on a period×period lattice stretched over the 256-texel image, interpolated
     * bilinearly with smoothstep weights. floorMod wraps lattice index period back to 0, so the
     * last cell blends into the first and the image tiles. With period 4, pixel 96 maps to 1.5:
     * cells 1 and 2, with fraction 0.5.
     */
    private static float periodicValueNoise(
            final int pixelX,
            final int pixelY,
            final int period,
            final int seed
    ) {
        final float gx = pixelX * period / (float) NOISE_SIZE;
        final float gy = pixelY * period / (float) NOISE_SIZE;
        final int ix = Mth.floor(gx);
        final int iy = Mth.floor(gy);
        final float fx = gx - ix;
        final float fy = gy - iy;
        // 3t² - 2t³ has zero slope at 0 and 1, so the noise has no creases at cell borders.
        final float sx = fx * fx * (3.0F - 2.0F * fx);
        final float sy = fy * fy * (3.0F - 2.0F * fy);
        final float a = hash01(Math.floorMod(ix, period), Math.floorMod(iy, period), seed);
        final float b = hash01(Math.floorMod(ix + 1, period), Math.floorMod(iy, period), seed);
        final float c = hash01(Math.floorMod(ix, period), Math.floorMod(iy + 1, period), seed);
        final float d = hash01(Math.floorMod(ix + 1, period), Math.floorMod(iy + 1, period), seed);
        return Mth.lerp(sy, Mth.lerp(sx, a, b), Mth.lerp(sx, c, d));
    }

    /**
     * Places one hashed point in each cell and finds the nearest point among the 3x3 surrounding
     * cells, returning 1 at a point and 0 at a distance of one cell or more. The hash uses wrapped
     * cell indices while positions use unwrapped ones, so the points repeat every period and the
     * image tiles.
     */
    private static float periodicCellular(final int pixelX, final int pixelY, final int period, final int seed) {
        final float gx = pixelX * period / (float) NOISE_SIZE;
        final float gy = pixelY * period / (float) NOISE_SIZE;
        final int ix = Mth.floor(gx);
        final int iy = Mth.floor(gy);
        float nearestSquared = Float.MAX_VALUE;
        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                final int cellX = ix + ox;
                final int cellY = iy + oy;
                final int wrappedX = Math.floorMod(cellX, period);
                final int wrappedY = Math.floorMod(cellY, period);
                final float pointX = cellX + hash01(wrappedX, wrappedY, seed);
                final float pointY = cellY + hash01(wrappedX, wrappedY, seed ^ 0x68BC21EB);
                final float dx = pointX - gx;
                final float dy = pointY - gy;
                nearestSquared = Math.min(nearestSquared, dx * dx + dy * dy);
            }
        }
        return 1.0F - Mth.clamp((float) Math.sqrt(nearestSquared), 0.0F, 1.0F);
    }

    /**
     * Deterministic integer mix of the coordinates and seed, so the same inputs always give the
     * same value.
     */
    private static float hash01(final int x, final int y, final int seed) {
        int hash = seed ^ (x * 0x1F123BB5) ^ (y * 0x5F356495);
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        hash ^= hash >>> 16;
        // The low 24 bits are exactly representable as a float; dividing by 2^24 - 1 gives a value
        // in 0..1 inclusive.
        return (hash & 0x00FFFFFF) / 16_777_215.0F;
    }

    /**
     * Hermite step; callers must pass distinct edges, since equal edges would divide by zero.
     */
    private static float smoothstep(final float edge0, final float edge1, final float value) {
        final float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Estimates on the CPU how much sunlight passes through the cloud layer toward the camera,
     * sampling the density map at three heights of the layer along the sun direction.
     */
    private static float estimateDirectionalLightTransmission(
            final float cameraX,
            final float cameraZ,
            final float cameraY,
            final float cloudHeight,
            final float thickness,
            final float worldScale,
            final float coverage,
            final float windX,
            final float windZ,
            final float opacity,
            final Vector3f sun
    ) {
        // Returns full transmission (no shadow) when the map has not been uploaded, when the sun
        // is at or below 0.05 in height, or when clouds are effectively transparent.
        if (densityPixels == null || sun.y <= 0.05F || opacity <= 0.001F) return 1.0F;
        final float halfThickness = Math.max(thickness * 0.5F, 1.0F);
        // Higher coverage lowers the density threshold, so more of the map counts as cloud:
        // coverage 0.54 gives 0.69 - 0.54 × 0.33 ≈ 0.512.
        final float threshold = Mth.lerp(Mth.clamp(coverage, 0.0F, 1.0F), 0.69F, 0.36F);
        float densitySum = 0.0F;
        int sampleCount = 0;
        // Three samples at -2/3, 0 and +2/3 of the half thickness around the layer center.
        for (int sample = -1; sample <= 1; sample++) {
            final float signedHeight = sample * 0.6666667F;
            final float worldY = cloudHeight + signedHeight * halfThickness;
            // Distance along the sun ray, scaled by sun.y, needed to reach the sample height;
            // heights below the camera give a non-positive value and are skipped.
            final float distance = (worldY - cameraY) / sun.y;
            if (distance <= 0.0F) continue;
            // Shifts higher samples toward +X and -Z in proportion to height, so the sampled
            // column slants.
            final float worldX = cameraX + sun.x * distance + windX + signedHeight * thickness * 0.42F;
            final float worldZ = cameraZ + sun.z * distance + windZ - signedHeight * thickness * 0.23F;
            // Mip level log2(1 + distance / tile size) × 0.72, clamped to 0..4: a distance of one
            // tile gives 0.72.
            final float noiseLod = Mth.clamp((float) (Math.log(1.0 + distance / worldScale) / Math.log(2.0)) * 0.72F,
                    0.0F, 4.0F);
            final float mapValue = sampleDensityMap(worldX / worldScale, worldZ / worldScale, noiseLod);
            // Soft edge around the coverage threshold, widening slightly more above it than below.
            final float body = smoothstep(threshold - 0.075F, threshold + 0.095F, mapValue);
            final float towerSeed = smoothstep(0.52F, 0.88F, mapValue);
            // Denser spots raise the top limit from 0.40 toward 0.96, letting them reach higher in
            // the layer.
            final float topLimit = Mth.lerp(towerSeed, 0.40F, 0.96F);
            // The lower profile fades out the bottom of the layer, and the upper profile fades out
            // above topLimit.
            final float lowerProfile = smoothstep(-1.0F, -0.72F, signedHeight);
            final float upperProfile = 1.0F - smoothstep(topLimit - 0.20F, topLimit + 0.025F, signedHeight);
            densitySum += body * lowerProfile * upperProfile;
            sampleCount++;
        }
        // Every sample was below the camera, so no cloud lies between the camera and the sun.
        if (sampleCount == 0) return 1.0F;
        final float meanDensity = densitySum / sampleCount;
        final float clampedOpacity = Mth.clamp(opacity, 0.0F, 1.0F);
        // Opacity 1 gives 1.45, and opacity 0.5 gives 0.8875.
        final float extinction = clampedOpacity * (2.1F - 0.65F * clampedOpacity);
        // A lower sun means a longer path through the layer; below 0.25 the divisor stops
        // shrinking. Example: mean density 0.5, opacity 1 and sun.y 0.5 give 0.5 × 1.45 / 0.29 =
        // 2.5, so exp(-2.5) ≈ 0.082.
        final float opticalDepth = meanDensity * extinction / (0.58F * Math.max(sun.y, 0.25F));
        // Retain a small floor; under-clouds should be dim, not pure black.
        return Mth.clamp((float) Math.exp(-opticalDepth), 0.03F, 1.0F);
    }

    /**
     * Builds levels 256, 128, 64, 32 and 16 per side; each texel is the rounded average of its 2x2
     * parents, so 10, 11, 12 and 13 give (46 + 2) >> 2 = 12.
     */
    private static byte[][] buildDensityMipChain(final byte[] baseLevel) {
        final byte[][] levels = new byte[5][];
        levels[0] = baseLevel;
        for (int level = 1; level < levels.length; level++) {
            final byte[] previous = levels[level - 1];
            final int previousSize = NOISE_SIZE >> (level - 1);
            final int size = previousSize >> 1;
            final byte[] current = new byte[size * size];
            for (int y = 0; y < size; y++) {
                final int sourceY = y * 2;
                for (int x = 0; x < size; x++) {
                    final int sourceX = x * 2;
                    final int row0 = sourceY * previousSize;
                    final int row1 = (sourceY + 1) * previousSize;
                    final int average = (previous[row0 + sourceX] & 0xFF)
                            + (previous[row0 + sourceX + 1] & 0xFF)
                            + (previous[row1 + sourceX] & 0xFF)
                            + (previous[row1 + sourceX + 1] & 0xFF);
                    current[y * size + x] = (byte) ((average + 2) >> 2);
                }
            }
            levels[level] = current;
        }
        return levels;
    }

    /**
     * Blends between the two CPU mip levels around lod, like trilinear filtering. lod is clamped
     * to the available levels, and at the last level only one sample is taken. Without a chain it
     * reads the base map.
     */
    private static float sampleDensityMap(final float u, final float v, final float lod) {
        if (densityMipPixels == null) return sampleDensityLevel(densityPixels, NOISE_SIZE, u, v);
        final int lowerLevel = Mth.clamp(Mth.floor(lod), 0, densityMipPixels.length - 1);
        final int upperLevel = Math.min(lowerLevel + 1, densityMipPixels.length - 1);
        final float fraction = Mth.clamp(lod - lowerLevel, 0.0F, 1.0F);
        final float lower = sampleDensityLevel(densityMipPixels[lowerLevel], NOISE_SIZE >> lowerLevel, u, v);
        if (upperLevel == lowerLevel) return lower;
        final float upper = sampleDensityLevel(densityMipPixels[upperLevel], NOISE_SIZE >> upperLevel, u, v);
        return Mth.lerp(fraction, lower, upper);
    }

    /**
     * Bilinear sample with repeat wrapping. Texel centers sit at +0.5, hence the shift, and the
     * size-1 mask wraps -1 to size-1. With size 256 and u = 0, x is -0.5, so x0 = 255, x1 = 0 and
     * tx = 0.5: the two edge texels average, as GL_REPEAT would. Returns 0 when no data is
     * present.
     */
    private static float sampleDensityLevel(final byte[] pixels, final int size, final float u, final float v) {
        if (pixels == null) return 0.0F;
        final float wrappedU = u - (float) Math.floor(u);
        final float wrappedV = v - (float) Math.floor(v);
        final float x = wrappedU * size - 0.5F;
        final float y = wrappedV * size - 0.5F;
        final int floorX = Mth.floor(x);
        final int floorY = Mth.floor(y);
        final int x0 = floorX & (size - 1);
        final int y0 = floorY & (size - 1);
        final int x1 = (x0 + 1) & (size - 1);
        final int y1 = (y0 + 1) & (size - 1);
        final float tx = x - floorX;
        final float ty = y - floorY;
        final float a = (pixels[y0 * size + x0] & 0xFF) / 255.0F;
        final float b = (pixels[y0 * size + x1] & 0xFF) / 255.0F;
        final float c = (pixels[y1 * size + x0] & 0xFF) / 255.0F;
        final float d = (pixels[y1 * size + x1] & 0xFF) / 255.0F;
        return Mth.lerp(ty, Mth.lerp(tx, a, b), Mth.lerp(tx, c, d));
    }

    public static float getDirectionalLightTransmission() {
        // Unless the cloud pass succeeded in the current frame, consumers receive 1.0 (no cloud
        // shadow) rather than a stale transmission value.
        return lastRenderSucceeded && directionalTransmissionFrame == RenderProfiler.getRenderFrameId()
                ? directionalLightTransmission
                : 1.0F;
    }

    /**
     * Can be called from any thread: the success flag clears at once, while GL deletion is queued
     * to the render thread if needed.
     */
    public static void cleanup() {
        lastRenderSucceeded = false;
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(InstancedCloudRenderer::cleanupOnRenderThread);
            return;
        }
        cleanupOnRenderThread();
    }

    /**
     * Deletes the GL objects and resets the handles, sizes, CPU density copies and back-offs. The
     * shaders and the completed density future remain, so the next ensureStaticResources
     * re-uploads the same array without regenerating it.
     */
    private static void cleanupOnRenderThread() {
        if (traceFramebuffer != 0) GL30.glDeleteFramebuffers(traceFramebuffer);
        if (traceColorTexture != 0) GlStateManager._deleteTexture(traceColorTexture);
        if (densityTexture != 0) GlStateManager._deleteTexture(densityTexture);
        if (fullscreenVbo != 0) GL15.glDeleteBuffers(fullscreenVbo);
        if (fullscreenVao != 0) GL30.glDeleteVertexArrays(fullscreenVao);
        traceFramebuffer = 0;
        traceColorTexture = 0;
        traceWidth = 0;
        traceHeight = 0;
        densityTexture = 0;
        densityPixels = null;
        densityMipPixels = null;
        directionalLightTransmission = 1.0F;
        directionalTransmissionFrame = Long.MIN_VALUE;
        capturedSkyColorFrame = Long.MIN_VALUE;
        fullscreenVbo = 0;
        fullscreenVao = 0;
        staticResourcesReady = false;
        lastRenderSucceeded = false;
        staticRetryAfterNanos = 0L;
        targetRetryAfterNanos = 0L;
        failedTargetWidth = 0;
        failedTargetHeight = 0;
    }

    /**
     * Called on reload so that no uniform handle from the old shader survives.
     */
    private static void clearUniformReferences() {
        inverseProjectionUniform = null;
        cameraLookUniform = null;
        cameraUpUniform = null;
        cameraLeftUniform = null;
        cameraXZUniform = null;
        cameraYUniform = null;
        layerUniform = null;
        windUniform = null;
        weatherUniform = null;
        sunDirectionUniform = null;
        skyColorUniform = null;
        stepCountUniform = null;
        fogRangeUniform = null;
        fogColorUniform = null;
        fogShapeUniform = null;
        traceUniformsReady = false;
    }

    /**
     * Named enum values passed to the GL11 texture-parameter calls above.
     */
    private static final class GL12Compat {
        private static final int GL_TEXTURE_MAX_LEVEL = 0x813D;
        private static final int GL_CLAMP_TO_EDGE = 0x812F;
    }
}
