// Stand-in for AI Reborn's class com.modperfai.iv.event.OllamaInitHandler (another mod, not in this host's mod list;
// the mod's OllamaInitConfigGuardMixin targets it): when the server starts and when a player joins, it starts the
// detection and warm-up of the local Ollama server; here it counts those starts. Only the tests read `detections`:
// it is their only window on the guard mixin.
package com.modperfai.iv.event;

import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public class OllamaInitHandler {
    /** How many times the detection and warm-up started. */
    public static int detections;

    public static void onServerStarted(ServerStartedEvent event) {
        detections++;
    }

    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        detections++;
    }
}
