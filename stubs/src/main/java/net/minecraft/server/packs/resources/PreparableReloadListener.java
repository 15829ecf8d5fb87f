// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.PreparableReloadListener: something that
// reloads with the resources: it prepares off the game thread, then applies on it.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    CompletableFuture<Void> reload(ResourceManager resourceManager, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() {
        return getClass().getSimpleName();
    }
}
