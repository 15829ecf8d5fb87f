// Stand-in for Minecraft's enum net.minecraft.world.level.block.state.properties.SlabType: where a slab sits in its
// block.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
    TOP,
    BOTTOM,
    DOUBLE;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
