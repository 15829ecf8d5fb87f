// Stand-in for Minecraft's interface net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration:
// the settings of a feature.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
