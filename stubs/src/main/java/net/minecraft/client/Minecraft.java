// Stand-in for Minecraft's class net.minecraft.client.Minecraft, only as far as the combat's client handler
// (BossStunClient) names it: the client's hub with its player and font. The dedicated server has none.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public LocalPlayer player;

    public static Minecraft getInstance() {
        return instance;
    }
}
