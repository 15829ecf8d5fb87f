// Stand-in for NeoForge's class net.neoforged.fml.ModList: the mods the loader has loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public List<ModContainer> getMods() {
        return List.copyOf(mods.values());
    }

    /** The file of the loaded mod, as the loader found it. */
    public net.neoforged.neoforgespi.language.IModFileInfo getModFileById(String modId) {
        return net.neoforged.fml.loading.LoadingModList.get().getModFileById(modId);
    }
}
