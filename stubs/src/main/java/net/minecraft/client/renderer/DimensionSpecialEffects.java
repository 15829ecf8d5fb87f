// Stand-in for Minecraft's class net.minecraft.client.renderer.DimensionSpecialEffects: how a dimension's sky looks:
// its cloud height (NaN: no clouds), its kind of sky and whether it is foggy at a place.
package net.minecraft.client.renderer;

public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final SkyType skyType;

    /**
     * The game's constructor also takes whether the dimension has ground, forces a bright lightmap
     * and has constant ambient light; none of these exists here.
     */
    protected DimensionSpecialEffects(float cloudLevel, SkyType skyType) {
        this.cloudLevel = cloudLevel;
        this.skyType = skyType;
    }

    public float getCloudHeight() {
        return cloudLevel;
    }

    public SkyType skyType() {
        return skyType;
    }

    public abstract boolean isFoggyAt(int x, int y);

    public enum SkyType {
        NONE,
        NORMAL,
        END
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
        public OverworldEffects() {
            super(192.0F, SkyType.NORMAL);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }

    public static class NetherEffects extends DimensionSpecialEffects {
        public NetherEffects() {
            super(Float.NaN, SkyType.NONE);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return true;
        }
    }

    public static class EndEffects extends DimensionSpecialEffects {
        public EndEffects() {
            super(Float.NaN, SkyType.END);
        }

        @Override
        public boolean isFoggyAt(int x, int y) {
            return false;
        }
    }
}
