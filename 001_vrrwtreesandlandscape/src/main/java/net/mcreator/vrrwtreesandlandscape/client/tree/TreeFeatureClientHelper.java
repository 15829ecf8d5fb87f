/*
 * Client-side wrappers that read the tree render mode from ClientConfig and record tree positions
 * in TreePositionRegistry, turning any exception into a fallback instead of propagating it.
 */
package net.mcreator.vrrwtreesandlandscape.client.tree;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class TreeFeatureClientHelper {

    public static int getTreeRenderMode() {
        try {
            // safeInt gets 0 as its fallback, and any exception thrown here also yields 0.
            return ClientConfig.safeInt(ClientConfig.TREE_RENDER_MODE, 0);
        } catch (Exception e) {
            return 0; // Default mode if config not loaded
        }
    }

    public static void registerTree(BlockPos origin, String woodType, int variantId, boolean isObjMode) {
        try {
            // isObjMode true selects OBJ and false selects PROCEDURAL; the last registry argument
            // is always 1.0f.
            TreePositionRegistry.TreeRenderMode mode = isObjMode ? 
                TreePositionRegistry.TreeRenderMode.OBJ : 
                TreePositionRegistry.TreeRenderMode.PROCEDURAL;
            TreePositionRegistry.registerTree(origin, woodType, variantId, mode, 1.0f);
        } catch (Exception e) {
            // Registration failures are ignored
        }
    }
}
