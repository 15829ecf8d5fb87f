// Stand-in for NeoForge's interface net.neoforged.neoforge.network.handling.IPayloadContext: where a payload
// arrived: the player of the connection, and the receiving side's main thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the work on the receiving side's main thread; the host's sides share the one thread, so it runs now. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
