// Stand-in for Minecraft's class net.minecraft.world.level.material.FluidState: the fluid in a block space.
package net.minecraft.world.level.material;

public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    /** The block that holds this fluid on its own: water for water, else air. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        // Lava gives air here; Minecraft gives the lava block.
        return (type == Fluids.WATER ? net.minecraft.world.level.block.Blocks.WATER : net.minecraft.world.level.block.Blocks.AIR)
                .defaultBlockState();
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** The fluid's surface height in its block: a source fills 8/9 of it; no fluid, none. */
    public float getOwnHeight() {
        return isEmpty() ? 0.0F : 8.0F / 9.0F;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
