// Stand-in for NeoForge's enum net.neoforged.fml.loading.FMLPaths: the game's folders, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private Path path;

    public Path get() {
        return path;
    }

    public static void setGameDir(Path gameDir) {
        GAMEDIR.path = gameDir;
        CONFIGDIR.path = gameDir.resolve("config");
    }
}
