// Stand-in for Minecraft's class net.minecraft.client.multiplayer.ClientLevel: the client's copy of the level, with
// its dimension's sky effects and sky colour.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    /** The plains' sky colour; this host has no biome colours. */
    private static final int SKY_COLOR = 0x78A7FF;

    private final DimensionSpecialEffects effects;

    public ClientLevel(DimensionSpecialEffects effects) {
        super(true);
        this.effects = effects;
    }

    /** A block the server says changed: it is set here, as the client's copy of the level takes the update. */
    public void setServerVerifiedBlockState(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            int flags) {
        setBlock(pos, state, flags);
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    /** The sky colour, full by day and dark at night, greyed by rain and more by thunder. */
    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        float daylight = (float) Math.cos(getTimeOfDay(partialTick) * Math.PI * 2.0) * 2.0F + 0.5F;
        daylight = Math.max(0.0F, Math.min(1.0F, daylight));
        float red = (SKY_COLOR >> 16 & 255) / 255.0F * daylight;
        float green = (SKY_COLOR >> 8 & 255) / 255.0F * daylight;
        float blue = (SKY_COLOR & 255) / 255.0F * daylight;
        float rain = getRainLevel(partialTick);
        if (rain > 0.0F) {
            float grey = (red * 0.3F + green * 0.59F + blue * 0.11F) * 0.6F;
            float keep = 1.0F - rain * 0.75F;
            red = red * keep + grey * (1.0F - keep);
            green = green * keep + grey * (1.0F - keep);
            blue = blue * keep + grey * (1.0F - keep);
        }
        float thunder = getThunderLevel(partialTick);
        if (thunder > 0.0F) {
            float grey = (red * 0.3F + green * 0.59F + blue * 0.11F) * 0.2F;
            float keep = 1.0F - thunder * 0.75F;
            red = red * keep + grey * (1.0F - keep);
            green = green * keep + grey * (1.0F - keep);
            blue = blue * keep + grey * (1.0F - keep);
        }
        // Minecraft also lightens the sky during a lightning flash; this stub does not.
        return new Vec3(red, green, blue);
    }
}
