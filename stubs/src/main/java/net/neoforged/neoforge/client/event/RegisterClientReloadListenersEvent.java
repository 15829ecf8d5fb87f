// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: where mods
// add listeners that run when the client's resources reload; it keeps them.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        reloadListeners.add(listener);
    }

    public List<PreparableReloadListener> getReloadListeners() {
        return reloadListeners;
    }
}
