// Stand-in for NeoForge's event net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/**
 * Runs the work at once and returns nothing, unlike NeoForge, which defers it and returns a
 * future.
 */
public class FMLCommonSetupEvent extends Event {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
