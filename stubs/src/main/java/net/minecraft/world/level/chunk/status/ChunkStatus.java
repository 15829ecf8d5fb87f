// Stand-in for Minecraft's class net.minecraft.world.level.chunk.status.ChunkStatus: how far a chunk's generation
// has come; this host's chunks are all full.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
