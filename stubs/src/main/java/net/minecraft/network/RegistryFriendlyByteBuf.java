// Stand-in for Minecraft's class net.minecraft.network.RegistryFriendlyByteBuf: the byte buffer a payload is
// written into and read back from, as on the connection (big-endian, as the game writes them).
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ByteBuffer reading;

    public RegistryFriendlyByteBuf writeInt(int value) {
        written.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
        return this;
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
        return this;
    }

    public int readInt() {
        return reader().getInt();
    }

    public boolean readBoolean() {
        return reader().get() != 0;
    }

    private ByteBuffer reader() {
        if (reading == null) {
            // The written bytes are captured once, at the first read, so anything written later is
            // never read back. A Netty buffer would read those later bytes.
            reading = ByteBuffer.wrap(written.toByteArray());
        }
        return reading;
    }
}
