// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: the local player's
// connection to a world.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the local player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
