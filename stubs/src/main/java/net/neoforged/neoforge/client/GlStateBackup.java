// Stand-in for NeoForge's class net.neoforged.neoforge.client.GlStateBackup: the GL state that
// RenderSystem.backupGlState saves and restoreGlState puts back; the stand-in renderer has no GL state to save.
package net.neoforged.neoforge.client;

public final class GlStateBackup {
}
