package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader and GPU uploader for VRRW compressed mesh files.
 * <p>
 * Loads custom binary format meshes (INT16 position, UINT16 UVs, INT16 normals)
 * directly from resources into OpenGL buffers.
 * <p>
 * No packing needed, just direct upload.
 */
public final class CompressedMesh {

    private static final Logger LOGGER = LoggerFactory.getLogger("CompressedMesh");

    /**
     * Each failing resource location is logged only once.
     */
    private static final Set<ResourceLocation> LOGGED_MISSING = ConcurrentHashMap.newKeySet();

    // Magic: "VRRW" in little-endian
    private static final int VRRWMESH_MAGIC = 0x57525256;
    private static final int VRRWMESH_VERSION = 1;

    // OpenGL handles
    public final int vao;
    /**
     * The element buffer is recorded in the vertex array state, so binding vao alone is enough for
     * indexed draws. vbo and ibo are kept so cleanup can delete them.
     */
    public final int vbo;
    public final int ibo;

    // Mesh data
    public final int indexCount;
    /**
     * Passed to glDrawElements together with indexCount. It must match the index width stored in
     * the file.
     */
    public final int indexType; // GL_UNSIGNED_SHORT or GL_UNSIGNED_INT

    // Bounding box
    public final float aabbMinX, aabbMinY, aabbMinZ;
    public final float aabbMaxX, aabbMaxY, aabbMaxZ;

    private CompressedMesh(int vao, int vbo, int ibo, int indexCount, int indexType,
                           float aabbMinX, float aabbMinY, float aabbMinZ,
                           float aabbMaxX, float aabbMaxY, float aabbMaxZ) {
        this.vao = vao;
        this.vbo = vbo;
        this.ibo = ibo;
        this.indexCount = indexCount;
        this.indexType = indexType;
        this.aabbMinX = aabbMinX;
        this.aabbMinY = aabbMinY;
        this.aabbMinZ = aabbMinZ;
        this.aabbMaxX = aabbMaxX;
        this.aabbMaxY = aabbMaxY;
        this.aabbMaxZ = aabbMaxZ;
    }

    /**
     * Load a compressed mesh from resources.
     *
     * @param loc Resource location of the .vrrwmesh file
     * @return Loaded mesh or null if not found/invalid
     */
    public static CompressedMesh load(ResourceLocation loc) {
        // Every failure path returns null instead of throwing. A truncated file makes the reads
        // below throw BufferUnderflowException, which is caught and logged once per location. The
        // GL calls need a current OpenGL context on this thread.
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            Optional<Resource> opt = rm.getResource(loc);
            if (opt.isEmpty()) {
                // Warn only once per missing resource.
                if (LOGGED_MISSING.add(loc)) {
                    LOGGER.warn("[CompressedMesh] Resource not found: {}", loc);
                }
                return null;
            }

            Resource res = opt.get();

            try (InputStream is = res.open()) {
                byte[] data = is.readAllBytes();
                // The whole file is little-endian. Without this order every multi-byte field, the
                // magic included, would be read byte-swapped.
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                // Read header (32 bytes)
                int magic = buf.getInt();
                if (magic != VRRWMESH_MAGIC) {
                    LOGGER.error("[CompressedMesh] Invalid magic number in: {}", loc);
                    return null;
                }

                int version = buf.getInt();
                if (version != VRRWMESH_VERSION) {
                    LOGGER.error("[CompressedMesh] Unsupported version {} in: {}", version, loc);
                    return null;
                }

                int vertexCount = buf.getInt();
                int indexCount = buf.getInt();
                // Only bit 0 of flags is read: set means 2-byte indices, clear means 4-byte ones.
                int flags = buf.get() & 0xFF;
                boolean use16BitIndices = (flags & 0x01) != 0;
                // Skip reserved bytes (7 bytes)
                buf.position(buf.position() + 7);

                // Read AABB (24 bytes)
                float aabbMinX = buf.getFloat();
                float aabbMinY = buf.getFloat();
                float aabbMinZ = buf.getFloat();
                float aabbMaxX = buf.getFloat();
                float aabbMaxY = buf.getFloat();
                float aabbMaxZ = buf.getFloat();

                // Create GPU-friendly vertex buffer matching shader pipeline:
                // - Position: 3x GL_SHORT (6 bytes)
                // - Texcoord: 2x GL_UNSIGNED_SHORT normalized (4 bytes)
                // - Normal: 2x GL_SHORT (4 bytes)
                // - Padding: 2x GL_BYTE (2 bytes)
                int fileVertexSize = 14; // Position(6) + UV(4) + Normal(4)
                int gpuVertexSize = 16;  // Aligned to 16 bytes
                // Each 14-byte file record grows to 16 bytes. For example, 1000 vertices read
                // 14000 file bytes and allocate 16000 native bytes, which must be released with
                // memFree.
                ByteBuffer vertexData = MemoryUtil.memAlloc(vertexCount * gpuVertexSize);

                for (int v = 0; v < vertexCount; v++) {
                    // Read interleaved vertex: INT16 position, UINT16 UV, INT16 normal
                    for (int i = 0; i < fileVertexSize; i++) {
                        vertexData.put(buf.get());
                    }
                    // Pad to 16-byte alignment
                    vertexData.put((byte) 0);
                    vertexData.put((byte) 0);
                }
                // flip sets the limit to the bytes written and rewinds to 0. glBufferData uploads
                // from position to limit, so without it nothing would be uploaded.
                vertexData.flip();

                // Load index data directly
                int indexDataSize = use16BitIndices ? indexCount * 2 : indexCount * 4;
                // Example: 300 indices need 600 bytes at 16 bits and 1200 bytes at 32 bits. The
                // bytes are copied unchanged.
                ByteBuffer indexData = MemoryUtil.memAlloc(indexDataSize);

                for (int i = 0; i < indexDataSize; i++) {
                    indexData.put(buf.get());
                }
                indexData.flip();

                // Create OpenGL resources
                int vao = GL33C.glGenVertexArrays();
                GL33C.glBindVertexArray(vao);

                int vbo = GL33C.glGenBuffers();
                GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
                GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vertexData, GL33C.GL_STATIC_DRAW);
                // glBufferData copies the data into the GL buffer, so the native staging memory
                // can be freed right away.
                MemoryUtil.memFree(vertexData);

                int ibo = GL33C.glGenBuffers();
                // Binding the element buffer while vao is bound stores it in the vertex array.
                GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo);
                GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, indexData, GL33C.GL_STATIC_DRAW);
                MemoryUtil.memFree(indexData);

                // Setup vertex attributes to match shader:
                // - 0: ivec3 position (GL_SHORT, normalized=false)
                // - 1: ivec2 texcoord (GL_UNSIGNED_SHORT, normalized=true)
                // - 2: ivec2 normalTangent (GL_SHORT, normalized=false)
                int stride = 16;
                GL33C.glEnableVertexAttribArray(0);
                // The offsets follow the 16-byte record: position in bytes 0-5, UV in 6-9, normal
                // in 10-13, padding in 14-15. The stride must equal gpuVertexSize.
                GL33C.glVertexAttribPointer(0, 3, GL33C.GL_SHORT, false, stride, 0L);

                GL33C.glEnableVertexAttribArray(1);
                GL33C.glVertexAttribPointer(1, 2, GL33C.GL_UNSIGNED_SHORT, true, stride, 6L);

                GL33C.glEnableVertexAttribArray(2);
                GL33C.glVertexAttribPointer(2, 2, GL33C.GL_SHORT, false, stride, 10L);

                // Only the vertex array is unbound here. Unbinding GL_ELEMENT_ARRAY_BUFFER while
                // vao was still bound would detach ibo from it.
                GL33C.glBindVertexArray(0);

                int indexType = use16BitIndices ? GL33C.GL_UNSIGNED_SHORT : GL33C.GL_UNSIGNED_INT;

                LOGGER.debug("[CompressedMesh] Loaded {}: {} vertices, {} indices", loc, vertexCount, indexCount);

                return new CompressedMesh(vao, vbo, ibo, indexCount, indexType,
                        aabbMinX, aabbMinY, aabbMinZ, aabbMaxX, aabbMaxY, aabbMaxZ);
            }
        } catch (Exception e) {
            if (LOGGED_MISSING.add(loc)) {
                LOGGER.error("[CompressedMesh] Failed to load: {}", loc, e);
            }
            return null;
        }
    }

    /**
     * Load the compressed counterpart of an .obj model from the compressed models folder.
     *
     * @param objLoc ResourceLocation pointing to .obj file
     * @return Loaded mesh or null
     */
    public static CompressedMesh loadWithFallback(ResourceLocation objLoc) {
        // Example: models/oak.obj becomes models/compressed/oak.vrrwmesh, and models/oak without
        // the extension becomes the same name. Every occurrence of models/ is rewritten, a path
        // without it keeps its folder, and the namespace is kept.
        String path = objLoc.getPath();

        // Convert .obj path to .vrrwmesh path
        if (path.endsWith(".obj")) {
            path = path.substring(0, path.length() - 4) + ".vrrwmesh";
        } else {
            path = path + ".vrrwmesh";
        }

        // Look in the compressed folder
        String compressedPath = path.replace("models/", "models/compressed/");
        ResourceLocation compressedLoc = ResourceLocation.fromNamespaceAndPath(
                objLoc.getNamespace(), compressedPath);

        CompressedMesh mesh = load(compressedLoc);
        if (mesh != null) {
            return mesh;
        }

        // Failed - null returned
        return null;
    }

    /**
     * Delete OpenGL resources.
     */
    public void cleanup() {
        // Needs a current OpenGL context. The handles are invalid afterwards, so this instance
        // must not be drawn again.
        GL33C.glDeleteVertexArrays(vao);
        GL33C.glDeleteBuffers(vbo);
        GL33C.glDeleteBuffers(ibo);
    }
}
