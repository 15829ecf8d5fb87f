// Stand-in for NeoForge's class net.neoforged.fml.ModContainer: one loaded mod, with its configs, event bus and the
// extension points it registered.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final String displayName;
    private final String version;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, IExtensionPoint> extensionPoints = new ConcurrentHashMap<>();

    /**
     * NeoForge's container is built from the loader's mod info rather than these plain values.
     */
    public ModContainer(String modId, String displayName, String version, IEventBus eventBus) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        // NeoForge also hands the config to its config tracker, which this stub does not.
        configs.add(new ModConfig(type, spec, modId));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /** The extension the mod registered for that point, if it did. */
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
