// Stand-in for NeoForge's interface net.neoforged.neoforgespi.locating.IModFile: a mod file the loader found.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The file's root: a jar or a folder of classes and resources. */
    Path getFilePath();
}
