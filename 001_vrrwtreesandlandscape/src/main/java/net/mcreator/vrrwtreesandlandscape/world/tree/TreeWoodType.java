/*
 * Gives each wood type a fixed lowercase serialized name for Minecraft's StringRepresentable
 * contract and parses such names back without regard to case.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The eight tree wood types, each serialized by its lowercase name.
 */
public enum TreeWoodType implements StringRepresentable {
    OAK("oak"),
    BIRCH("birch"),
    SPRUCE("spruce"),
    JUNGLE("jungle"),
    DARK_OAK("dark_oak"),
    ACACIA("acacia"),
    CHERRY("cherry"),
    MANGROVE("mangrove");

    private final String serializedName;

    TreeWoodType(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    /**
     * Lowercases with Locale.ROOT so that "DARK_OAK" matches "dark_oak" under any default locale.
     * A null name, or one matching no type such as "pine", falls back to OAK.
     */
    public static TreeWoodType fromName(String name) {
        if (name == null) return OAK;
        String normalized = name.toLowerCase(Locale.ROOT);
        for (TreeWoodType type : values()) {
            if (type.serializedName.equals(normalized)) {
                return type;
            }
        }
        return OAK;
    }
}
