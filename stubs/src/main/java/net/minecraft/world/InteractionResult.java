// Stand-in for Minecraft's enum net.minecraft.world.InteractionResult: how a use of an item went.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL;

    /** The use did something (and the hand swings). */
    public boolean consumesAction() {
        return this == SUCCESS;
    }
}
