// Stand-in for Minecraft's enum net.minecraft.world.entity.EquipmentSlot: where an entity holds or wears items.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
