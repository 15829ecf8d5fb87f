// Stand-in for Minecraft's enum net.minecraft.world.InteractionHand: a hand of a player or mob.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
