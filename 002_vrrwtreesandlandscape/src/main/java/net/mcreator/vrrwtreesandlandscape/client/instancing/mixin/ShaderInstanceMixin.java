/*
 * After every ShaderInstance.apply, sets extra uniforms chosen by shader name. Shaders whose name
 * contains "water_waves" get the sun direction and camera position. rendertype_solid gets parallax
 * scale, debug mode, player position and radius. Other shaders are not touched. Each uniform is
 * fetched by name and skipped when the shader does not declare it.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to set extra uniforms on the water and solid shaders each time they are applied.
 */
@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceMixin {

    /**
     * This is the shader's own name from ShaderInstance, used to decide which uniforms to set.
     */
    @Shadow @Final private String name;

    // Hook into apply() and re-bind common uniforms
    // This ensures they are SET right before the draw call
    @Inject(method = "apply", at = @At("TAIL")) // Run at the end of apply
    private void vrrw$bindHeightAtlasOnApply(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not declared as a
        // ShaderInstance subtype.
        ShaderInstance self = (ShaderInstance)(Object)this;
        
        // Check if this is our water shader
        if ("vrrw_trees_and_landscape:water_waves".equals(this.name) || this.name.contains("water_waves")) {
            // The return keeps water shaders out of the solid branch, so they receive only the
            // water uniforms.
            applyWaterUniforms(self);
            return;
        }

        // Only modify the core landscape shader
        if (!"rendertype_solid".equals(this.name)) return;

        // Parallax uniforms
        float parallaxScale = (float) ClientConfig.safeDouble(ClientConfig.PARALLAX_SCALE, 0.05);
        // 0.05 and 0 are passed along with the config keys as fallbacks.
        int parallaxDebug = ClientConfig.safeInt(ClientConfig.PARALLAX_DEBUG, 0);
        
        Uniform scaleUniform = self.getUniform("uParallaxScale");
        if (scaleUniform != null) {
            scaleUniform.set(parallaxScale);
        }
        
        Uniform debugUniform = self.getUniform("uParallaxDebug");
        if (debugUniform != null) {
            debugUniform.set(parallaxDebug);
        }
        
        // Parallax radius - position set here, radius from config
        Minecraft mc = Minecraft.getInstance();
        // With no player, uPlayerPos and uParallaxRadius are left at whatever values they held
        // before.
        if (mc.player != null) {
            // The narrowing to float loses precision far from the origin; near x = 20,000,000
            // floats are spaced 2 apart.
            float px = (float) mc.player.getX();
            float py = (float) mc.player.getY();
            float pz = (float) mc.player.getZ();
            
            float radius = (float) ClientConfig.safeDouble(ClientConfig.PARALLAX_RADIUS, 12.0);
            
            Uniform posUniform = self.getUniform("uPlayerPos");
            if (posUniform != null) {
                posUniform.set(px, py, pz);
            }
            
            Uniform radiusUniform = self.getUniform("uParallaxRadius");
            if (radiusUniform != null) {
                radiusUniform.set(radius);
            }
        }
    }
    
    private void applyWaterUniforms(ShaderInstance shader) {
        Minecraft mc = Minecraft.getInstance();
        
        // Sun Direction
        Vector3f sunDir = SunShadowSystem.getLightDirection();
        // The sun direction is set whether or not a camera exists; only the camera uniform depends
        // on the check below.
        Uniform sunDirUniform = shader.getUniform("uSunDir");
        if (sunDirUniform != null) {
            sunDirUniform.set(sunDir.x, sunDir.y, sunDir.z);
        }

        // Camera Position
        if (mc.gameRenderer != null && mc.gameRenderer.getMainCamera() != null) {
            // This is the world-space camera position narrowed to float for a vec3 uniform.
            Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
            Uniform camPosUniform = shader.getUniform("uCameraPos");
            if (camPosUniform != null) {
                camPosUniform.set((float)camPos.x, (float)camPos.y, (float)camPos.z);
            }
        }
    }
}
