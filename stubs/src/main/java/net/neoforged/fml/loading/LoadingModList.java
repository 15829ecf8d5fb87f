// Stand-in for NeoForge's class net.neoforged.fml.loading.LoadingModList: the mod files the loader found, known
// before any mod is constructed; the launcher adds each one it finds.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private record ModFile(Path getFilePath) implements IModFileInfo, IModFile {
        @Override
        public IModFile getFile() {
            return this;
        }
    }

    private final Map<String, IModFileInfo> files = new LinkedHashMap<>();

    public static LoadingModList get() {
        return INSTANCE;
    }

    public void addModFile(String modId, Path filePath) {
        files.put(modId, new ModFile(filePath));
    }

    /** The file of the mod with this id, or null when no such mod was found. */
    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
