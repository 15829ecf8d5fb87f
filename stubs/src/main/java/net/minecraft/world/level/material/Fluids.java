// Stand-in for Minecraft's class net.minecraft.world.level.material.Fluids: the game's fluids.
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    /** Water spreads every 5 ticks. */
    public static final FlowingFluid WATER = new FlowingFluid("water", 5);
    /** Water that is not a source; it stands for the flowing states of water. */
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("flowing_water", 5);
    /** Lava spreads every 30 ticks in the overworld. */
    public static final FlowingFluid LAVA = new FlowingFluid("lava", 30);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("flowing_lava", 30);
}
