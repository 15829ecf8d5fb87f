// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.AddSectionGeometryEvent: the extra geometry
// renderers a chunk section is compiled with.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class AddSectionGeometryEvent extends Event {
    /** Adds geometry to a section while it is compiled. */
    public interface AdditionalSectionRenderer {
    }
}
