// Stand-in for NeoForge's interface net.neoforged.fml.config.IConfigSpec: a config's specification,
// loaded from and saved to its file by the loader.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    void load(Path file);
}
