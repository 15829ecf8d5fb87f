// Stand-in for NeoForge's class net.neoforged.fml.config.ModConfig: one config file of a mod, of one type.
package net.neoforged.fml.config;

import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.fileName = modId + "-" + type.extension() + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /** Loads (and writes back, corrected) the file of this config in the given config folder. */
    public Path load(Path configDir) {
        Path file = configDir.resolve(fileName);
        spec.load(file);
        return file;
    }
}
