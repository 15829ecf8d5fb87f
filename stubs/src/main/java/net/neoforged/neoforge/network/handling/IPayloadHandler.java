// Stand-in for NeoForge's interface net.neoforged.neoforge.network.handling.IPayloadHandler: handles a payload
// that arrived.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
