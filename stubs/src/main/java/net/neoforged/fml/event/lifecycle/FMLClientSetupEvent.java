// Stand-in for NeoForge's event net.neoforged.fml.event.lifecycle.FMLClientSetupEvent. The work a mod enqueues runs
// on the client's main thread, the render thread, with the render calls: the host replays those with a frame, and
// renders none (it has no GL context).
package net.neoforged.fml.event.lifecycle;

import com.mojang.blaze3d.systems.RenderSystem;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
    /**
     * This returns void, while NeoForge returns a CompletableFuture.
     */
    public void enqueueWork(Runnable work) {
        RenderSystem.recordRenderCall(work::run);
    }
}
