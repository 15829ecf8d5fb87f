package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedCloudRenderer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Suppress vanilla sun and moon rendering.
 * Texture binds in renderSky are tracked, and draws made while the sun or
 * moon texture is bound are skipped.
 */
@Mixin(LevelRenderer.class)
public class LevelRendererSkyMixin {
    
    @Unique
    private static final Logger LOGGER = LoggerFactory.getLogger("LevelRendererSkyMixin");
    
    static {
        LOGGER.info("[SkyMixin] LevelRendererSkyMixin LOADED!");
    }
    
    @Unique
    private static final ResourceLocation SUN_LOCATION = 
        ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    @Unique
    private static final ResourceLocation MOON_LOCATION = 
        ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");
    
    // Track the last texture bound for detecting sun/moon draws
    @Unique private ResourceLocation vrrw$lastBoundTexture = null;
    /**
     * Static, so it is shared by every renderer, and it counts texture binds, not frames. It only
     * throttles logging to the 1st, 601st, 1201st bind and so on.
     */
    @Unique private static int vrrw$frameCount = 0;
    
    /**
     * Hand the sky colour of this frame's sky pass to the cloud renderer.
     */
    @Redirect(
        method = "renderSky",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getSkyColor(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;")
    )
    private Vec3 vrrw$captureSkyColor(ClientLevel level, Vec3 position, float partialTick) {
        // The original call still runs, and the same Vec3 is handed to the cloud renderer and
        // returned, so vanilla's sky colour is unchanged.
        Vec3 skyColor = level.getSkyColor(position, partialTick);
        InstancedCloudRenderer.captureSkyColor(skyColor);
        return skyColor;
    }

    /**
     * Track which texture is being bound via setShaderTexture.
     */
    @Redirect(
        method = "renderSky",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V")
    )
    private void vrrw$trackTexture(int slot, ResourceLocation texture) {
        // Recorded before the sun and moon filter, so the draw redirect still sees a sun or moon
        // bind even though that bind is skipped.
        vrrw$lastBoundTexture = texture;
        vrrw$frameCount++;
        
        // Log every 600 texture binds
        if (vrrw$frameCount % 600 == 1) {
            LOGGER.info("[SkyMixin] setShaderTexture called with: {}", texture);
        }
        
        // Don't actually bind sun/moon textures (we're not drawing them anyway)
        if (!texture.equals(SUN_LOCATION) && !texture.equals(MOON_LOCATION)) {
            RenderSystem.setShaderTexture(slot, texture);
        } else if (vrrw$frameCount % 600 == 1) {
            LOGGER.info("[SkyMixin] SUPPRESSING texture: {}", texture);
        }
    }
    
    /**
     * Suppress vanilla sun/moon quad rendering.
     * At this point, vrrw$lastBoundTexture will still be set to sun/moon
     * because our redirect always sets it when called.
     */
    @Redirect(
        method = "renderSky",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/MeshData;)V")
    )
    private void vrrw$suppressSunMoon(MeshData meshData) {
        // Check if the last texture bound was sun or moon
        boolean isSunOrMoon = vrrw$lastBoundTexture != null &&
            (vrrw$lastBoundTexture.equals(SUN_LOCATION) || vrrw$lastBoundTexture.equals(MOON_LOCATION));
        
        // The field is per instance and persists across frames. A non-sun texture stays recorded
        // until the next bind, and only sun and moon binds are cleared after their draw.
        if (isSunOrMoon) {
            if (vrrw$frameCount % 600 == 1) {
                LOGGER.info("[SkyMixin] SUPPRESSING draw for sun/moon");
            }
            // Close the mesh data to free it, but don't actually draw
            if (meshData != null) {
                // drawWithShader is not called on this path, so the mesh is closed here. Nothing
                // else releases it.
                meshData.close();
            }
            // Each sun/moon bind covers only its own draw
            vrrw$lastBoundTexture = null;
        } else {
            // Every other draw in renderSky (sky disc, stars, horizon) passes through unchanged.
            BufferUploader.drawWithShader(meshData);
        }
    }
}
