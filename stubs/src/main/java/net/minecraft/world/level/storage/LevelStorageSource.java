// Stand-in for Minecraft's class net.minecraft.world.level.storage.LevelStorageSource: the folder the client keeps
// its worlds in (the game folder's saves).
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    public Path getBaseDir() {
        return baseDir;
    }
}
