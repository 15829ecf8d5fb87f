// Stand-in for Minecraft's record net.minecraft.client.resources.model.ModelResourceLocation: a model's id with its
// variant ("standalone" for models loaded on their own, as NeoForge names them).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, "standalone");
    }

    @Override
    public String toString() {
        return id + "#" + variant;
    }
}
