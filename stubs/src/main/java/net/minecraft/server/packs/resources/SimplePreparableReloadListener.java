// Stand-in for Minecraft's class net.minecraft.server.packs.resources.SimplePreparableReloadListener: a reload listener
// in two steps: prepare a value in the background, then apply it on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(ResourceManager resourceManager, Executor backgroundExecutor,
            Executor gameExecutor) {
        // Applies at once; Minecraft first awaits every listener's preparation.
        return CompletableFuture.supplyAsync(() -> prepare(resourceManager, ProfilerFiller.EMPTY), backgroundExecutor)
                .thenAcceptAsync(prepared -> apply(prepared, resourceManager, ProfilerFiller.EMPTY), gameExecutor);
    }

    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);
}
