// Stand-in for Minecraft's interface net.minecraft.world.level.BlockAndTintGetter: what reads blocks and their
// light, as renderers read a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /** The light of the layer at the position, 0 to 15. */
    int getBrightness(LightLayer layer, BlockPos pos);
}
