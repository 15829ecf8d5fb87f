// Stand-in for Minecraft's class net.minecraft.world.level.material.Fluids: the game's fluids.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    /** Water spreads every 5 ticks. */
    public static final FlowingFluid WATER = new FlowingFluid("water", 5);
}
