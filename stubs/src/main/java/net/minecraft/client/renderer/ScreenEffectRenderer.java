// Stand-in for Minecraft's class net.minecraft.client.renderer.ScreenEffectRenderer: the overlays drawn over the screen
// while the camera is in a fluid; this host draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;

public class ScreenEffectRenderer {
    private static void renderWater(Minecraft minecraft, PoseStack poseStack) {
    }
}
