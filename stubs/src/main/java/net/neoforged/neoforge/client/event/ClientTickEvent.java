// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.ClientTickEvent: posted around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Posted after the client has run its tick. */
    public static class Post extends ClientTickEvent {
    }
}
