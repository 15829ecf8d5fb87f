// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.Feature: a kind of world generation
// feature, placed with its configuration at an origin.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    public static final Feature<TreeConfiguration> TREE = new TreeFeature();

    /** Places the feature; false if it could not be placed there. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
