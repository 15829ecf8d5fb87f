/*
 * Holds three client config flags in volatile static fields, which stay false until update() first
 * succeeds.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;

public final class MixinConfigCache {

    public static volatile boolean instEnabled = false;
    public static volatile boolean objEnabled = false;
    public static volatile boolean vanillaSuppression = false;

    private MixinConfigCache() {}

    public static void update() {
        // Any throwable is swallowed; flags set before the failing read keep their new value, and
        // the rest keep their old one.
        try {
            instEnabled = ClientConfig.ENABLE_INSTANCING.get();
            objEnabled = ClientConfig.ENABLE_OBJ_INSTANCING.get();
            vanillaSuppression = ClientConfig.ENABLE_VANILLA_SUPPRESSION.get();
        } catch (Throwable ignored) {
        }
    }
}
