// Stand-in for Minecraft's enum net.minecraft.world.entity.Pose: how an entity holds its body.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
