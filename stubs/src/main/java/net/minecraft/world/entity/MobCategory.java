// Stand-in for Minecraft's enum net.minecraft.world.entity.MobCategory: the spawn categories of entities.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, MISC
}
