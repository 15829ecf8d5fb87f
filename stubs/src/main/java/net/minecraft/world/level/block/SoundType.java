// Stand-in for Minecraft's class net.minecraft.world.level.block.SoundType: the sounds a block makes.
package net.minecraft.world.level.block;

/**
 * Only a name here; Minecraft's carry volume, pitch and sounds.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
