// Stand-in for Minecraft's class net.minecraft.world.level.biome.Biome: a biome's climate.
package net.minecraft.world.level.biome;

public class Biome {
    private final ClimateSettings climateSettings;

    public Biome(ClimateSettings climateSettings) {
        this.climateSettings = climateSettings;
    }

    /** The climate after the mods' biome modifiers; this host has none. */
    public ClimateSettings getModifiedClimateSettings() {
        return climateSettings;
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
    }
}
