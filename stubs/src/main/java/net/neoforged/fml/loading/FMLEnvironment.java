// Stand-in for NeoForge's class net.neoforged.fml.loading.FMLEnvironment: the side the game runs on, which the
// launcher sets when it starts a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
