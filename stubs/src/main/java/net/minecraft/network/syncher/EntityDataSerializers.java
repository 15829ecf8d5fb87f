// Stand-in for Minecraft's class net.minecraft.network.syncher.EntityDataSerializers: the serializers of synched
// entity values.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;

/**
 * Empty markers; the game's serializers also read and write values.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>() { };
}
