// Stand-in for Minecraft's class net.minecraft.world.level.material.Fluid: a kind of fluid.
package net.minecraft.world.level.material;

/**
 * Concrete here; Minecraft's Fluid is abstract.
 */
public class Fluid {
    private final String name;
    private final FluidState defaultState;

    protected Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return name;
    }
}
