/*
 * Adds uniforms for water waves, foam, water color, reflections, sun direction, camera position,
 * PBR metallic and glitter, TAA sharpness and lava to Embeddium's chunk shader interface. When an
 * interface is built, vrrw$initUniforms looks up each uniform by name through vrrw$tryBind and
 * stores the handle, or null when binding throws. Each time setupState returns,
 * vrrw$updateUniforms writes config values, game time and camera data into the handles that are
 * not null. The per-instance fields are assigned only by the constructor hook and read only by the
 * update hook. A single static flag limits the binding logs to the first construction.
 */
package net.mcreator.vrrwtreesandlandscape.client.compat.embeddium;

import java.util.function.IntFunction;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniform;
import org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniformFloat;
import org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniformFloat3v;
import org.embeddedt.embeddium.impl.gl.shader.uniform.GlUniformInt;
import org.embeddedt.embeddium.impl.render.chunk.shader.ChunkShaderInterface;
import org.embeddedt.embeddium.impl.render.chunk.shader.ChunkShaderOptions;
import org.embeddedt.embeddium.impl.render.chunk.shader.ShaderBindingContext;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to Embeddium's ChunkShaderInterface to bind and update our custom shader uniforms
 * (water, foam, PBR metallic/glitter and lava effects).
 */
@Mixin(value = ChunkShaderInterface.class, remap = false)
public class EmbeddiumChunkShaderMixin {

    // Store uniform references
    @Unique
    private GlUniformFloat vrrw$timeUniform;

    /**
     * Written only inside the time-uniform branch of the update hook; it gets 0 when waves are
     * disabled in config and the configured height otherwise.
     */
    @Unique
    private GlUniformFloat vrrw$waveHeightUniform;

    /**
     * Like the wave height, this is refreshed only while u_VrrwTime is bound.
     */
    @Unique
    private GlUniformFloat vrrw$waveSpeedUniform;

    /**
     * Carries the TAA sharpness value, not a water setting; it is sent as 0 whenever TAA is
     * disabled.
     */
    @Unique
    private GlUniformFloat vrrw$sharpnessUniform;
    
    // Water foam uniforms
    @Unique
    private GlUniformFloat vrrw$foamIntensityUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamScaleUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamFrequencyUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamDensityUniform;
    
    /**
     * Integer handle: the foam layer count is sent with setInt, not as a float.
     */
    @Unique
    private GlUniformInt vrrw$foamLayersUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamSpeedUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamEdgeSharpnessUniform;
    
    // Foam type uniform
    @Unique
    private GlUniformInt vrrw$foamTypeUniform;
    
    // Foam layer intensity uniforms
    @Unique
    private GlUniformFloat vrrw$foamLayer1IntensityUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamLayer2IntensityUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamLayer3IntensityUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamLayer4IntensityUniform;
    
    // Foam layer async uniforms
    @Unique
    private GlUniformFloat vrrw$foamLayer1AsyncUniform;
    
    /**
     * Paired with the layer intensity handles; each of the four layers gets its own async value,
     * written independently.
     */
    @Unique
    private GlUniformFloat vrrw$foamLayer2AsyncUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamLayer3AsyncUniform;
    
    @Unique
    private GlUniformFloat vrrw$foamLayer4AsyncUniform;
    
    // Water color mode uniforms
    @Unique
    private GlUniformInt vrrw$waterColorModeUniform;
    
    @Unique
    private GlUniformFloat vrrw$waterClarityUniform;

    /**
     * Receives only 1.0 or 0.0; no intermediate strength is read from config.
     */
    @Unique
    private GlUniformFloat vrrw$reflectionStrengthUniform;

    /**
     * Three-component handle holding a normalized direction that is recomputed from the time of
     * day on every update.
     */
    @Unique
    private GlUniformFloat3v vrrw$sunDirUniform;

    // PBR Metallic uniforms
    @Unique
    private GlUniformFloat vrrw$pbrMetallicEnabledUniform;

    @Unique
    private GlUniformInt vrrw$pbrMetallicColorUniform;  // Int for integer mode switching

    @Unique
    private GlUniformFloat vrrw$pbrMetallicIntensityUniform;

    @Unique
    private GlUniformFloat vrrw$pbrMetallicBlobScaleUniform;

    @Unique
    private GlUniformFloat vrrw$pbrMetallicSpeedUniform;

    // PBR Glitter uniforms
    @Unique
    private GlUniformFloat vrrw$pbrGlitterEnabledUniform;

    @Unique
    private GlUniformFloat vrrw$pbrGlitterIntensityUniform;
    
    @Unique
    private GlUniformFloat vrrw$glitterScaleUniform;
    
    @Unique
    private GlUniformFloat vrrw$glitterSpeedUniform;

    /**
     * Three floats narrowed from the camera's double-precision position on every update.
     */
    @Unique
    private GlUniformFloat3v vrrw$cameraPosUniform;
    
    // Lava effects uniforms
    @Unique
    private GlUniformFloat vrrw$lavaFlowSpeedUniform;
    
    @Unique
    private GlUniformFloat vrrw$lavaGlowIntensityUniform;
    
    @Unique
    private GlUniformFloat vrrw$lavaCrustAmountUniform;
    
    @Unique
    private GlUniformFloat vrrw$lavaCrackWidthUniform;
    
    @Unique
    private GlUniformFloat vrrw$lavaEmbersEnabledUniform;
    
    @Unique
    private GlUniformFloat vrrw$lavaEmbersIntensityUniform;

    /**
     * Static, so every instance of the mixed-in class shares it: it stays false through the first
     * construction, which lets that instance log each binding result, and then becomes true so
     * that later shader interfaces bind silently.
     */
    @Unique
    private static boolean vrrw$loggedBindingInfo = false;

    /**
     * Binds one uniform by name and returns the typed handle, or null when bindUniform throws.
     * Catching here lets an interface whose shader lacks some of these names still finish
     * construction, and the update hook then skips the null field.
     */
    @Unique
    private <T extends GlUniform<?>> T vrrw$tryBind(ShaderBindingContext context, String name, IntFunction<T> factory) {
        try {
            // The factory turns the int that bindUniform supplies into a handle of the requested
            // uniform type.
            T result = context.bindUniform(name, factory);
            // Success is logged only for a non-null result and only before the shared flag flips;
            // a null return passes through without any log line.
            if (!vrrw$loggedBindingInfo && result != null) {
                System.out.println("[VRRW] Bound uniform: " + name);
            }
            return result;
        } catch (Exception e) {
            if (!vrrw$loggedBindingInfo) {
                // The message is printed and not rethrown, so one failed name never stops the
                // binds that follow it.
                System.out.println("[VRRW] Failed to bind uniform: " + name + " - " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Runs when the constructor returns and assigns every custom field exactly once per instance.
     * Each bind is independent, so the order of the calls below has no effect on which uniforms
     * succeed.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void vrrw$initUniforms(ShaderBindingContext context, ChunkShaderOptions options, CallbackInfo ci) {
        // Try to bind our time uniform - will return null if not present (that's OK)
        vrrw$timeUniform = vrrw$tryBind(context, "u_VrrwTime", GlUniformFloat::new);
        vrrw$waveHeightUniform = vrrw$tryBind(context, "u_VrrwWaveHeight", GlUniformFloat::new);
        vrrw$waveSpeedUniform = vrrw$tryBind(context, "u_VrrwWaveSpeed", GlUniformFloat::new);
        vrrw$sharpnessUniform = vrrw$tryBind(context, "u_VrrwSharpness", GlUniformFloat::new);
        
        // Bind foam uniforms
        vrrw$foamIntensityUniform = vrrw$tryBind(context, "u_VrrwFoamIntensity", GlUniformFloat::new);
        vrrw$foamScaleUniform = vrrw$tryBind(context, "u_VrrwFoamScale", GlUniformFloat::new);
        vrrw$foamFrequencyUniform = vrrw$tryBind(context, "u_VrrwFoamFrequency", GlUniformFloat::new);
        vrrw$foamDensityUniform = vrrw$tryBind(context, "u_VrrwFoamDensity", GlUniformFloat::new);
        // Bound with the int factory, so the update hook must write it with setInt.
        vrrw$foamLayersUniform = vrrw$tryBind(context, "u_VrrwFoamLayers", GlUniformInt::new);
        vrrw$foamSpeedUniform = vrrw$tryBind(context, "u_VrrwFoamSpeed", GlUniformFloat::new);
        vrrw$foamEdgeSharpnessUniform = vrrw$tryBind(context, "u_VrrwFoamEdgeSharpness", GlUniformFloat::new);

        vrrw$reflectionStrengthUniform = vrrw$tryBind(context, "u_VrrwReflectionStrength", GlUniformFloat::new);
        // Float3v handle; the update hook writes it as a three-element float array.
        vrrw$sunDirUniform = vrrw$tryBind(context, "u_VrrwSunDir", GlUniformFloat3v::new);

        // Bind PBR Metallic uniforms
        vrrw$pbrMetallicEnabledUniform = vrrw$tryBind(context, "u_VrrwPbrMetallicEnabled", GlUniformFloat::new);
        vrrw$pbrMetallicColorUniform = vrrw$tryBind(context, "u_VrrwPbrMetallicColor", GlUniformInt::new);  // Int for color mode
        vrrw$pbrMetallicIntensityUniform = vrrw$tryBind(context, "u_VrrwPbrMetallicIntensity", GlUniformFloat::new);
        vrrw$pbrMetallicBlobScaleUniform = vrrw$tryBind(context, "u_VrrwPbrMetallicBlobScale", GlUniformFloat::new);
        vrrw$pbrMetallicSpeedUniform = vrrw$tryBind(context, "u_VrrwPbrMetallicSpeed", GlUniformFloat::new);

        // Bind PBR Glitter uniforms
        vrrw$pbrGlitterEnabledUniform = vrrw$tryBind(context, "u_VrrwPbrGlitterEnabled", GlUniformFloat::new);
        vrrw$pbrGlitterIntensityUniform = vrrw$tryBind(context, "u_VrrwPbrGlitterIntensity", GlUniformFloat::new);
        vrrw$glitterScaleUniform = vrrw$tryBind(context, "u_VrrwGlitterScale", GlUniformFloat::new);
        vrrw$glitterSpeedUniform = vrrw$tryBind(context, "u_VrrwGlitterSpeed", GlUniformFloat::new);
        
        // Bind foam type uniform
        vrrw$foamTypeUniform = vrrw$tryBind(context, "u_VrrwFoamType", GlUniformInt::new);
        
        // Bind foam layer intensity uniforms
        vrrw$foamLayer1IntensityUniform = vrrw$tryBind(context, "u_VrrwFoamLayer1Intensity", GlUniformFloat::new);
        vrrw$foamLayer2IntensityUniform = vrrw$tryBind(context, "u_VrrwFoamLayer2Intensity", GlUniformFloat::new);
        vrrw$foamLayer3IntensityUniform = vrrw$tryBind(context, "u_VrrwFoamLayer3Intensity", GlUniformFloat::new);
        vrrw$foamLayer4IntensityUniform = vrrw$tryBind(context, "u_VrrwFoamLayer4Intensity", GlUniformFloat::new);
        
        // Bind foam layer async uniforms
        vrrw$foamLayer1AsyncUniform = vrrw$tryBind(context, "u_VrrwFoamLayer1Async", GlUniformFloat::new);
        vrrw$foamLayer2AsyncUniform = vrrw$tryBind(context, "u_VrrwFoamLayer2Async", GlUniformFloat::new);
        vrrw$foamLayer3AsyncUniform = vrrw$tryBind(context, "u_VrrwFoamLayer3Async", GlUniformFloat::new);
        vrrw$foamLayer4AsyncUniform = vrrw$tryBind(context, "u_VrrwFoamLayer4Async", GlUniformFloat::new);
        
        // Bind water color mode uniforms
        vrrw$waterColorModeUniform = vrrw$tryBind(context, "u_VrrwWaterColorMode", GlUniformInt::new);
        vrrw$waterClarityUniform = vrrw$tryBind(context, "u_VrrwWaterClarity", GlUniformFloat::new);

        // Bound apart from the water group, but it is updated on its own and does not depend on
        // the time uniform.
        vrrw$cameraPosUniform = vrrw$tryBind(context, "u_VrrwCameraPos", GlUniformFloat3v::new);
        
        // Bind lava effects uniforms
        vrrw$lavaFlowSpeedUniform = vrrw$tryBind(context, "u_VrrwLavaFlowSpeed", GlUniformFloat::new);
        vrrw$lavaGlowIntensityUniform = vrrw$tryBind(context, "u_VrrwLavaGlowIntensity", GlUniformFloat::new);
        vrrw$lavaCrustAmountUniform = vrrw$tryBind(context, "u_VrrwLavaCrustAmount", GlUniformFloat::new);
        vrrw$lavaCrackWidthUniform = vrrw$tryBind(context, "u_VrrwLavaCrackWidth", GlUniformFloat::new);
        vrrw$lavaEmbersEnabledUniform = vrrw$tryBind(context, "u_VrrwLavaEmbersEnabled", GlUniformFloat::new);
        vrrw$lavaEmbersIntensityUniform = vrrw$tryBind(context, "u_VrrwLavaEmbersIntensity", GlUniformFloat::new);

        // The flag flips only after all the binds above, so the first instance logs its full set
        // and this closing message prints once.
        if (!vrrw$loggedBindingInfo) {
            System.out.println("[VRRW] EmbeddiumChunkShaderMixin initialized - uniform binding complete");
            vrrw$loggedBindingInfo = true;
        }
    }

    /**
     * Runs each time Embeddium's setupState returns, so values are refreshed on every setup rather
     * than once. Uniforms that failed to bind stay null and their branches are skipped.
     */
    @Inject(method = "setupState", at = @At("RETURN"))
    private void vrrw$updateUniforms(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no client or no loaded level the method writes nothing, and every uniform keeps the
        // value it had before.
        if (mc == null || mc.level == null) return;

        // All the updates share this one try: an exception in any branch skips every later branch
        // for this call, values already written remain, and the catch discards the exception
        // without logging.
        try {
            // Update time uniform if present
            if (vrrw$timeUniform != null) {
                // Ticks wrap at one million before conversion to float, which keeps the value far
                // below 2^24, where a float could no longer hold the partial-tick fraction.
                // Example: game time 2,345,678 with partial tick 0.4 gives 345,678.4. The wrap
                // also drops the value back near zero once every million ticks.
                float time = (float)(mc.level.getGameTime() % 1000000) + mc.getTimer().getGameTimeDeltaPartialTick(true);

                // Wave height and speed are computed and written only in this branch, so a shader
                // that binds them without u_VrrwTime never has them updated.
                boolean wavesEnabled = ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true);
                // Disabled waves are sent as zero height rather than through a separate flag,
                // while the speed is still sent from config.
                float waveHeight = wavesEnabled ? (float) ClientConfig.safeDouble(ClientConfig.WATER_WAVE_HEIGHT, 0.5) : 0.0f;
                float waveSpeed = (float) ClientConfig.safeDouble(ClientConfig.WATER_WAVE_SPEED, 1.0);

                // Scaling by 0.05 turns ticks into seconds at the standard 20 ticks per second:
                // the 345,678.4 above becomes about 17,283.92.
                vrrw$timeUniform.setFloat(time * 0.05f);
                if (vrrw$waveHeightUniform != null) vrrw$waveHeightUniform.setFloat(waveHeight);
                if (vrrw$waveSpeedUniform != null) vrrw$waveSpeedUniform.setFloat(waveSpeed);
            }

            if (vrrw$sharpnessUniform != null) {
                boolean taaEnabled = ClientConfig.safe(ClientConfig.ENABLE_TAA, false);
                // The shader receives 0 whenever TAA is off, whatever sharpness is configured.
                float sharpness = taaEnabled ? (float) ClientConfig.safeDouble(ClientConfig.TAA_SHARPNESS, 0.5) : 0.0f;
                vrrw$sharpnessUniform.setFloat(sharpness);
            }

            // Also needs the game renderer, since the camera position is read from its main camera
            // on each call.
            if (vrrw$cameraPosUniform != null && mc.gameRenderer != null) {
                Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
                // Narrowing doubles to float reduces fractional precision at large world
                // coordinates; a new array is allocated on each update.
                vrrw$cameraPosUniform.set(new float[] {(float) cam.x, (float) cam.y, (float) cam.z});
            }
            
            // Update foam uniforms
            if (vrrw$foamIntensityUniform != null) {
                boolean foamEnabled = ClientConfig.safe(ClientConfig.ENABLE_WATER_FOAM, true);
                // Disabling foam zeroes only the intensity; scale, frequency, density and the
                // other foam values below are still sent from config.
                float foamIntensity = foamEnabled ? (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_INTENSITY, 0.7) : 0.0f;
                vrrw$foamIntensityUniform.setFloat(foamIntensity);
            }
            
            if (vrrw$foamScaleUniform != null) {
                float foamScale = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_SCALE, 1.0);
                vrrw$foamScaleUniform.setFloat(foamScale);
            }
            
            if (vrrw$foamFrequencyUniform != null) {
                float foamFreq = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_FREQUENCY, 1.0);
                vrrw$foamFrequencyUniform.setFloat(foamFreq);
            }
            
            if (vrrw$foamDensityUniform != null) {
                float foamDensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_DENSITY, 0.5);
                vrrw$foamDensityUniform.setFloat(foamDensity);
            }
            
            if (vrrw$foamLayersUniform != null) {
                // Read as an int and written with setInt to match the GlUniformInt bound for it.
                int foamLayers = ClientConfig.safeInt(ClientConfig.WATER_FOAM_LAYERS, 2);
                vrrw$foamLayersUniform.setInt(foamLayers);
            }
            
            if (vrrw$foamSpeedUniform != null) {
                float foamSpeed = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_SPEED, 1.0);
                vrrw$foamSpeedUniform.setFloat(foamSpeed);
            }
            
            if (vrrw$foamEdgeSharpnessUniform != null) {
                float foamEdge = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_EDGE_SHARPNESS, 0.5);
                vrrw$foamEdgeSharpnessUniform.setFloat(foamEdge);
            }
            
            // Update foam type uniform
            if (vrrw$foamTypeUniform != null) {
                // The foam type is passed through as a raw integer from config with no range check
                // here.
                int foamType = ClientConfig.safeInt(ClientConfig.WATER_FOAM_TYPE, 0);
                vrrw$foamTypeUniform.setInt(foamType);
            }
            
            // Update foam layer intensity uniforms
            if (vrrw$foamLayer1IntensityUniform != null) {
                // The four layer intensities default to 1.0, 0.7, 0.5 and 0.3, and each is read
                // and written independently.
                float intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER1_INTENSITY, 1.0);
                vrrw$foamLayer1IntensityUniform.setFloat(intensity);
            }
            if (vrrw$foamLayer2IntensityUniform != null) {
                float intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER2_INTENSITY, 0.7);
                vrrw$foamLayer2IntensityUniform.setFloat(intensity);
            }
            if (vrrw$foamLayer3IntensityUniform != null) {
                float intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER3_INTENSITY, 0.5);
                vrrw$foamLayer3IntensityUniform.setFloat(intensity);
            }
            if (vrrw$foamLayer4IntensityUniform != null) {
                float intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER4_INTENSITY, 0.3);
                vrrw$foamLayer4IntensityUniform.setFloat(intensity);
            }
            
            // Update foam layer async uniforms
            if (vrrw$foamLayer1AsyncUniform != null) {
                // The layer async defaults step by a quarter, 0.0, 0.25, 0.5 and 0.75, one value
                // per layer.
                float async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER1_ASYNC, 0.0);
                vrrw$foamLayer1AsyncUniform.setFloat(async);
            }
            if (vrrw$foamLayer2AsyncUniform != null) {
                float async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER2_ASYNC, 0.25);
                vrrw$foamLayer2AsyncUniform.setFloat(async);
            }
            if (vrrw$foamLayer3AsyncUniform != null) {
                float async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER3_ASYNC, 0.5);
                vrrw$foamLayer3AsyncUniform.setFloat(async);
            }
            if (vrrw$foamLayer4AsyncUniform != null) {
                float async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER4_ASYNC, 0.75);
                vrrw$foamLayer4AsyncUniform.setFloat(async);
            }

            // Update water color mode uniforms
            if (vrrw$waterColorModeUniform != null) {
                // The color mode is a raw config integer; the clarity below is an independent
                // float.
                int colorMode = ClientConfig.safeInt(ClientConfig.WATER_COLOR_MODE, 0);
                vrrw$waterColorModeUniform.setInt(colorMode);
            }
            if (vrrw$waterClarityUniform != null) {
                float clarity = (float) ClientConfig.safeDouble(ClientConfig.WATER_CLARITY, 0.5);
                vrrw$waterClarityUniform.setFloat(clarity);
            }

            // Update reflection strength
            if (vrrw$reflectionStrengthUniform != null) {
                // Enabled/disabled only
                boolean reflEnabled = ClientConfig.safe(ClientConfig.ENABLE_WATER_REFLECTIONS, true);
                float refl = reflEnabled ? 1.0f : 0.0f;
                vrrw$reflectionStrengthUniform.setFloat(refl);
            }

            // Update sun direction from Minecraft's day time
            if (vrrw$sunDirUniform != null) {
                // The day fraction from getTimeOfDay, with the partial tick, becomes a full-circle
                // angle: 0.25 gives π/2, so cos is 0 and sin is 1.
                float dayTime = mc.level.getTimeOfDay(mc.getTimer().getGameTimeDeltaPartialTick(true));
                float sunAngle = dayTime * (float) Math.PI * 2.0f;
                float sx = (float) Math.cos(sunAngle);
                float sy = (float) Math.sin(sunAngle);
                // The cosine is split 0.3 onto x and 0.95 onto z, and abs keeps y non-negative, so
                // the night half mirrors the day half above the horizon. The vector is never zero,
                // because cos and sin cannot both be zero. Example: fraction 0 gives (0.3, 0,
                // 0.95), length about 0.996, normalized to about (0.301, 0, 0.954); fractions 0.25
                // and 0.75 both give (0, 1, 0).
                Vector3f sunDir = new Vector3f(sx * 0.3f, Math.abs(sy), sx * 0.95f).normalize();
                vrrw$sunDirUniform.set(new float[]{sunDir.x, sunDir.y, sunDir.z});
            }

            // Update PBR Metallic uniforms - enabled only if both: (1) config is on AND (2) at least one block is selected
            if (vrrw$pbrMetallicEnabledUniform != null) {
                boolean configEnabled = ClientConfig.safe(ClientConfig.ENABLE_PBR_METALLIC, false);
                // Both conditions are checked again on every update, so clearing the block
                // selection turns the effect off at the next setup without any config change.
                boolean hasBlocks = PbrMetallicManager.hasAnySelected();
                float enabled = (configEnabled && hasBlocks) ? 1.0f : 0.0f;
                vrrw$pbrMetallicEnabledUniform.setFloat(enabled);
            }
            if (vrrw$pbrMetallicColorUniform != null) {
                // Pass color mode as integer
                int color = ClientConfig.safeInt(ClientConfig.PBR_METALLIC_COLOR, 0);
                // Written with setInt to match the GlUniformInt handle; the mode is passed through
                // unchecked.
                vrrw$pbrMetallicColorUniform.setInt(color);
            }
            if (vrrw$pbrMetallicIntensityUniform != null) {
                float intensity = (float) ClientConfig.safeDouble(ClientConfig.PBR_METALLIC_INTENSITY, 0.8);
                vrrw$pbrMetallicIntensityUniform.setFloat(intensity);
            }
            if (vrrw$pbrMetallicBlobScaleUniform != null) {
                float scale = (float) ClientConfig.safeDouble(ClientConfig.PBR_METALLIC_BLOB_SCALE, 0.5);
                vrrw$pbrMetallicBlobScaleUniform.setFloat(scale);
            }
            if (vrrw$pbrMetallicSpeedUniform != null) {
                float speed = (float) ClientConfig.safeDouble(ClientConfig.PBR_METALLIC_ANIMATION_SPEED, 1.0);
                vrrw$pbrMetallicSpeedUniform.setFloat(speed);
            }

            // Update PBR Glitter uniforms
            if (vrrw$pbrGlitterEnabledUniform != null) {
                // The glitter switch is sent as 1.0 or 0.0 and, unlike the metallic switch, does
                // not depend on any block selection.
                float glitter = ClientConfig.safe(ClientConfig.ENABLE_PBR_GLITTER, false) ? 1.0f : 0.0f;
                vrrw$pbrGlitterEnabledUniform.setFloat(glitter);
            }
            if (vrrw$pbrGlitterIntensityUniform != null) {
                float intensity = (float) ClientConfig.safeDouble(ClientConfig.PBR_GLITTER_INTENSITY, 1.0);
                vrrw$pbrGlitterIntensityUniform.setFloat(intensity);
            }
            if (vrrw$glitterScaleUniform != null) {
                float scale = (float) ClientConfig.safeDouble(ClientConfig.PBR_GLITTER_SCALE, 1.0);
                vrrw$glitterScaleUniform.setFloat(scale);
            }
            if (vrrw$glitterSpeedUniform != null) {
                float speed = (float) ClientConfig.safeDouble(ClientConfig.PBR_GLITTER_SPEED, 1.0);
                vrrw$glitterSpeedUniform.setFloat(speed);
            }
            
            // Update lava effects uniforms
            if (vrrw$lavaFlowSpeedUniform != null) {
                // The lava values are passed straight from config with no clamping in this method.
                float flowSpeed = (float) ClientConfig.safeDouble(ClientConfig.LAVA_FLOW_SPEED, 1.0);
                vrrw$lavaFlowSpeedUniform.setFloat(flowSpeed);
            }
            if (vrrw$lavaGlowIntensityUniform != null) {
                float glowIntensity = (float) ClientConfig.safeDouble(ClientConfig.LAVA_GLOW_INTENSITY, 1.0);
                vrrw$lavaGlowIntensityUniform.setFloat(glowIntensity);
            }
            if (vrrw$lavaCrustAmountUniform != null) {
                float crustAmount = (float) ClientConfig.safeDouble(ClientConfig.LAVA_CRUST_AMOUNT, 0.5);
                vrrw$lavaCrustAmountUniform.setFloat(crustAmount);
            }
            if (vrrw$lavaCrackWidthUniform != null) {
                float crackWidth = (float) ClientConfig.safeDouble(ClientConfig.LAVA_CRACK_WIDTH, 0.5);
                vrrw$lavaCrackWidthUniform.setFloat(crackWidth);
            }
            if (vrrw$lavaEmbersEnabledUniform != null) {
                // The embers switch becomes 1.0 or 0.0; the embers intensity below is still sent
                // when embers are off.
                float embersEnabled = ClientConfig.safe(ClientConfig.LAVA_EMBERS_ENABLED, true) ? 1.0f : 0.0f;
                vrrw$lavaEmbersEnabledUniform.setFloat(embersEnabled);
            }
            if (vrrw$lavaEmbersIntensityUniform != null) {
                float embersIntensity = (float) ClientConfig.safeDouble(ClientConfig.LAVA_EMBERS_INTENSITY, 0.55);
                vrrw$lavaEmbersIntensityUniform.setFloat(embersIntensity);
            }
            
        } catch (Exception e) {
            // Silently fail - uniforms are optional
        }
    }
}
