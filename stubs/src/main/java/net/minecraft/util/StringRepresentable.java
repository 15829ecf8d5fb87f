// Stand-in for Minecraft's interface net.minecraft.util.StringRepresentable: something with a name for data files.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
