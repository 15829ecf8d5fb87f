// Stand-in for Minecraft's interface net.minecraft.world.level.WorldGenLevel: a level that world generation
// writes into, with its server level and seed.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    ServerLevel getLevel();

    long getSeed();
}
