// Stand-in for NeoForge's class net.neoforged.neoforge.client.gui.VanillaGuiLayers: the names of the game's own
// HUD layers.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");

    private VanillaGuiLayers() {
    }
}
