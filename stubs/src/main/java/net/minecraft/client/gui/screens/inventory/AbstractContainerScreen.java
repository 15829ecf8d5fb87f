// Stand-in for Minecraft's class net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen
// showing a container menu (an inventory) over the world.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected final T menu;

    /**
     * Minecraft's constructor also takes the player's inventory.
     */
    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }
}
