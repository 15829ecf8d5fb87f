// Stand-in for Minecraft's class net.minecraft.client.renderer.ViewArea: the grid of render sections around the camera,
// (2 x view distance + 1) columns square and the level's height tall. Each grid slot holds the section whose column
// coordinates match it modulo the grid size, so moving the camera only moves the sections that fell out of range.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

public class ViewArea {
    private final int viewDistance;
    private final int minSectionY;
    private final int sectionGridSizeX;
    private final int sectionGridSizeY;
    private final int sectionGridSizeZ;
    public SectionRenderDispatcher.RenderSection[] sections;

    public ViewArea(Level level, int viewDistance) {
        this.viewDistance = viewDistance;
        this.minSectionY = SectionPos.blockToSectionCoord(level.getMinBuildHeight());
        this.sectionGridSizeX = viewDistance * 2 + 1;
        this.sectionGridSizeY = SectionPos.blockToSectionCoord(level.getMaxBuildHeight() - 1) - minSectionY + 1;
        this.sectionGridSizeZ = viewDistance * 2 + 1;
        sections = new SectionRenderDispatcher.RenderSection[sectionGridSizeX * sectionGridSizeY * sectionGridSizeZ];
        for (int x = 0; x < sectionGridSizeX; x++)
            for (int y = 0; y < sectionGridSizeY; y++)
                for (int z = 0; z < sectionGridSizeZ; z++) {
                    int index = getSectionIndex(x, y, z);
                    sections[index] = new SectionRenderDispatcher.RenderSection(index,
                            SectionPos.sectionToBlockCoord(x), SectionPos.sectionToBlockCoord(minSectionY + y),
                            SectionPos.sectionToBlockCoord(z));
                }
    }

    private int getSectionIndex(int x, int y, int z) {
        return (z * sectionGridSizeY + y) * sectionGridSizeX + x;
    }

    public void releaseAllBuffers() {
        for (SectionRenderDispatcher.RenderSection section : sections) section.releaseBuffers();
    }

    /** Gives every slot the section, among those its column coordinates allow, that lies in range of the camera. */
    public void repositionCamera(double x, double z) {
        int cameraSectionX = SectionPos.blockToSectionCoord((int) Math.floor(x));
        int cameraSectionZ = SectionPos.blockToSectionCoord((int) Math.floor(z));
        for (int gridX = 0; gridX < sectionGridSizeX; gridX++) {
            int sectionX = nearest(gridX, cameraSectionX, sectionGridSizeX);
            for (int gridZ = 0; gridZ < sectionGridSizeZ; gridZ++) {
                int sectionZ = nearest(gridZ, cameraSectionZ, sectionGridSizeZ);
                for (int gridY = 0; gridY < sectionGridSizeY; gridY++)
                    sections[getSectionIndex(gridX, gridY, gridZ)].setOrigin(SectionPos.sectionToBlockCoord(sectionX),
                            SectionPos.sectionToBlockCoord(minSectionY + gridY), SectionPos.sectionToBlockCoord(sectionZ));
            }
        }
    }

    /** The section coordinate within view distance of the camera's that falls in grid slot {@code slot}. */
    private int nearest(int slot, int cameraSection, int gridSize) {
        int first = cameraSection - viewDistance;
        return first + Math.floorMod(slot - first, gridSize);
    }

    public void setDirty(int sectionX, int sectionY, int sectionZ) {
        int gridY = sectionY - minSectionY;
        if (gridY < 0 || gridY >= sectionGridSizeY) return;
        sections[getSectionIndex(Math.floorMod(sectionX, sectionGridSizeX), gridY, Math.floorMod(sectionZ, sectionGridSizeZ))]
                .setDirty();
    }

    /** The section in the slot of this position (its origin may be another column's), or null above or below the level. */
    protected SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) {
        int gridY = SectionPos.blockToSectionCoord(pos.getY()) - minSectionY;
        if (gridY < 0 || gridY >= sectionGridSizeY) return null;
        return sections[getSectionIndex(Math.floorMod(SectionPos.blockToSectionCoord(pos.getX()), sectionGridSizeX), gridY,
                Math.floorMod(SectionPos.blockToSectionCoord(pos.getZ()), sectionGridSizeZ))];
    }
}
