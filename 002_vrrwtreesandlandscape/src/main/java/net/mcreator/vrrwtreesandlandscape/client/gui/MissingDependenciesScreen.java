/*
 * A full-screen notice that checks at construction whether the "embeddium" mod is loaded. If it is
 * not, the screen lists the required mod under the title. Both the OK button and closing the
 * screen restore the screen it was opened from.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/**
 * Information screen shown when required dependencies are missing.
 * 
 * Only Embeddium is required.
 */
public class MissingDependenciesScreen extends Screen {
    
    private final Screen parent;
    /**
     * Cached once in the constructor, so a change to the mod list while the screen is open is not
     * picked up.
     */
    private final boolean missingEmbeddium;
    
    public MissingDependenciesScreen(Screen parent) {
        super(Component.literal("VRRW - Mod Information"));
        this.parent = parent;
        this.missingEmbeddium = !ModList.get().isLoaded("embeddium");
    }
    
    /**
     * Runs the same check without building a screen, so callers can decide whether to show it.
     */
    public static boolean hasMissingDependencies() {
        return !ModList.get().isLoaded("embeddium");
    }
    
    @Override
    protected void init() {
        int centerX = this.width / 2;
        int bottomY = this.height - 40;
        // A 200-pixel-wide button, centered 40 pixels above the bottom edge.
        this.addRenderableWidget(Button.builder(
            Component.literal("OK"),
            btn -> this.minecraft.setScreen(this.parent)
        ).bounds(centerX - 100, bottomY, 200, 20).build());
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn after the background and widgets so the text sits on top; with Embeddium present,
        // only the title line appears.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        int y = 40;
        
        graphics.drawCenteredString(this.font, 
            Component.literal("VRRW Trees and Landscape"), centerX, y, 0xFFFF55);
        y += 25;
        
        // Only Embeddium is required
        if (missingEmbeddium) {
            graphics.drawCenteredString(this.font, 
                Component.literal("Required Mod Missing!"), centerX, y, 0xFF5555);
            y += 20;
            
            graphics.drawCenteredString(this.font, 
                Component.literal("Embeddium is required for this mod to work."), centerX, y, 0xFFAAAA);
            y += 15;
            
            graphics.drawCenteredString(this.font, 
                Component.literal("Please install: embeddium-1.0.15+mc1.21.1 or newer"), centerX, y, 0xFF6666);
            y += 15;
            
            graphics.drawCenteredString(this.font, 
                Component.literal("https://modrinth.com/mod/embeddium"), centerX, y, 0x55AAFF);
        }
    }
    
    @Override
    public void onClose() {
        // Escape and other close paths go to the same place as OK.
        this.minecraft.setScreen(this.parent);
    }
}
