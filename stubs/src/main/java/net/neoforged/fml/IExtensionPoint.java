// Stand-in for NeoForge's interface net.neoforged.fml.IExtensionPoint: what a mod offers the loader or the game through
// its container (such as its config screen).
package net.neoforged.fml;

public interface IExtensionPoint {
}
