// Stand-in for Minecraft's class net.minecraft.client.gui.components.BossHealthOverlay: the boss bars the server has
// sent, each with whether it asks for world fog; this host sends none to the client. It draws nothing.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;


public class BossHealthOverlay {
    private final Map<UUID, Boolean> worldFogByBossBar = new LinkedHashMap<>();

    public boolean shouldCreateWorldFog() {
        return worldFogByBossBar.containsValue(Boolean.TRUE);
    }
}
