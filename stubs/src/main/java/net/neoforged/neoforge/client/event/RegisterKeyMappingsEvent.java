// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: where mods add their
// key mappings to the game's controls; it keeps them.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        keyMappings.add(mapping);
    }

    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
