// Stand-in for Minecraft's interface net.minecraft.nbt.Tag: a value of the game's save format (NBT), with its
// type ids.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;
    byte TAG_LIST = 9;

    byte getId();
}
