// Stand-in for Minecraft's interface net.minecraft.network.syncher.EntityDataSerializer: how a synched value
// crosses to the clients; here only its type is kept.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
