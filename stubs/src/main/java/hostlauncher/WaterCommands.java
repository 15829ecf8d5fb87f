// The client's compile of a render section, as the level renderer has a dirty section compiled: the section's fluids
// and blocks are tesselated into one mesh per chunk layer (the mod's fluid renderer mixin marks water and lava
// vertices in their colour's alpha). The client sees the launcher's world, as in single player. As in the game, the
// compile runs on a section builder thread, not the render thread.
package hostlauncher;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

final class WaterCommands {
    private static final ExecutorService SECTION_BUILDER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Section Builder");
        thread.setDaemon(true);
        return thread;
    });

    private WaterCommands() {
    }

    static void add(HostLauncher launcher) {
        launcher.command("section", "section <x> <y> <z>   the client compiles the render section holding the block: each layer's "
                + "vertices and the alpha of their colours (the mod marks water 248, lava 249), and the mod's instanced blocks",
                args -> section(launcher,
                        new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))));
    }

    private static void section(HostLauncher launcher, BlockPos pos) {
        SectionPos section = SectionPos.of(pos);
        BlockPos origin = section.origin();
        try (SectionBufferBuilderPack buffers = new SectionBufferBuilderPack()) {
            // The game sorts a section's translucent vertices by the camera's position relative to
            // the section's origin. Here the sort point is always the section's centre, at 8, 8,
            // 8.
            SectionCompiler.Results results = CompletableFuture.supplyAsync(() -> new SectionCompiler(Minecraft.getInstance().getBlockRenderer())
                    .compile(section, new RenderChunkRegion(WorldCommands.level()), VertexSorting.byDistance(8.0F, 8.0F, 8.0F), buffers, List.of()),
                    SECTION_BUILDER).join();
            launcher.out().println("compiled the section of blocks " + origin.getX() + " " + origin.getY() + " " + origin.getZ()
                    + " to " + (origin.getX() + 15) + " " + (origin.getY() + 15) + " " + (origin.getZ() + 15));
            if (results.renderedLayers.isEmpty()) launcher.out().println("no layer has vertices");
            for (RenderType layer : RenderType.chunkBufferLayers()) {
                MeshData mesh = results.renderedLayers.get(layer);
                if (mesh != null) launcher.out().println(layer + ": " + mesh.drawState().vertexCount() + " vertices, alpha " + alphas(mesh));
            }
            results.release();
            launcher.out().println("instanced: " + instanced(section) + " blocks in this section, " + instanced(null) + " in all");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The blocks the mod's instanced registry keeps for the section (or all sections), read by name: the host is built without it. */
    private static int instanced(SectionPos section) throws ReflectiveOperationException {
        Class<?> registry = Class.forName("net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry");
        Class<?> pass = Class.forName(registry.getName() + "$Pass");
        int count = 0;
        for (Object each : pass.getEnumConstants())
            for (Object bucket : (Collection<?>) registry.getMethod("getBucketsView", pass).invoke(null, each))
                if (section == null || bucket.getClass().getField("section").getLong(bucket) == section.asLong())
                    count += ((List<?>) bucket.getClass().getField("instances").get(bucket)).size();
        return count;
    }

    /** How many vertices have each alpha, e.g. "248 x4". */
    private static String alphas(MeshData mesh) {
        VertexFormat format = mesh.drawState().format();
        int colour = format.getOffset(VertexFormatElement.COLOR);
        ByteBuffer vertices = mesh.vertexBuffer();
        Map<Integer, Integer> counts = new TreeMap<>();
        for (int i = 0; i < mesh.drawState().vertexCount(); i++)
            counts.merge(vertices.get(i * format.getVertexSize() + colour + 3) & 0xFF, 1, Integer::sum);
        return counts.entrySet().stream().map(entry -> entry.getKey() + " x" + entry.getValue()).collect(Collectors.joining(", "));
    }
}
