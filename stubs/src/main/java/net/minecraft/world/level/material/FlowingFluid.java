// Stand-in for Minecraft's class net.minecraft.world.level.material.FlowingFluid: a fluid that has sources
// and spreads after a delay.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class FlowingFluid extends Fluid {
    private final FluidState source;
    private final int tickDelay;

    protected FlowingFluid(String name, int tickDelay) {
        super(name);
        this.source = new FluidState(this);
        this.tickDelay = tickDelay;
    }

    public FluidState getSource(boolean falling) {
        // Ignores falling, which Minecraft keeps in the state.
        return source;
    }

    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }
}
