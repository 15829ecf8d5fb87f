/*
 * On each server level's post-tick, hands every falling-block entity in that level to
 * ImpactDebris.tickDebris, then advances BossStunManager once for that level.
 */
package net.mcreator.vrrwtreesandlandscape;

import net.mcreator.vrrwtreesandlandscape.combat.BossStunManager;
import net.mcreator.vrrwtreesandlandscape.combat.ImpactDebris;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class CommonEvents {

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post e) {
        // Client-side levels return here, so debris and stun logic run only on the server.
        if (!(e.getLevel() instanceof ServerLevel level)) return;

        for (var ent : level.getEntities().getAll()) {
            if (ent instanceof FallingBlockEntity fbe) {
                ImpactDebris.tickDebris(level, fbe);
            }
        }

        BossStunManager.tick(level);
    }
}
