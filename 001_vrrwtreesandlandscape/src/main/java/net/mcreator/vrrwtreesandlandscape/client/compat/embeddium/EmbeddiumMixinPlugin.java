package net.mcreator.vrrwtreesandlandscape.client.compat.embeddium;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin plugin that conditionally enables Embeddium compatibility mixins.
 * Only applies its mixins when Embeddium is actually present.
 * 
 * Uses LoadingModList for early detection before mixin processing begins.
 */
public class EmbeddiumMixinPlugin implements IMixinConfigPlugin {
	
	/**
	 * Null means not checked yet; once set, it holds the answer for the rest of the run.
	 */
	private static Boolean EMBEDDIUM_LOADED = null;
	
	/**
	 * Check if Embeddium is loaded using NeoForge's LoadingModList.
	 * The result is cached after the first check.
	 */
	public static boolean isEmbeddiumPresent() {
		if (EMBEDDIUM_LOADED == null) {
			try {
				// Use NeoForge's LoadingModList which is available early
				EMBEDDIUM_LOADED = LoadingModList.get().getModFileById("embeddium") != null;
				if (EMBEDDIUM_LOADED) {
					System.out.println("[VRRW] Embeddium detected via LoadingModList - enabling Embeddium compatibility mixins");
				} else {
					System.out.println("[VRRW] Embeddium not found via LoadingModList - Embeddium mixins disabled");
				}
			} catch (Exception e) {
				// A failed lookup counts as absent, so the Embeddium mixins are skipped.
				EMBEDDIUM_LOADED = false;
				System.out.println("[VRRW] Error checking for Embeddium: " + e.getMessage());
			}
		}
		return EMBEDDIUM_LOADED;
	}
	
	@Override
	public void onLoad(String mixinPackage) {
		System.out.println("[VRRW] EmbeddiumMixinPlugin loaded, package: " + mixinPackage);
	}
	
	@Override
	public String getRefMapperConfig() {
		return null;
	}
	
	/**
	 * Every target and mixin in this config gets the same cached answer, so they are applied
	 * together or not at all.
	 */
	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Only apply Embeddium mixins when Embeddium is actually present
		return isEmbeddiumPresent();
	}
	
	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}
	
	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those listed in the mixin config.
		return null;
	}
	
	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
	
	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
