package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Instanced blocks are kept per section; the game's rebuild of a section (SectionCompilerMixin) clears that section. */
class InstancedRegistryTest {
	private static int instances(int x, int y, int z) {
		long section = SectionPos.asLong(x, y, z);
		int count = 0;
		for (InstancedRegistry.Pass pass : InstancedRegistry.Pass.values())
			for (InstancedRegistry.SectionBucket bucket : InstancedRegistry.getBucketsView(pass))
				if (bucket.section == section) count += bucket.instances.size();
		return count;
	}

	@Test
	void aSectionRebuildClearsOnlyThatSection() throws Exception {
		LauncherSession.client("");
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = new ClientLevel(new DimensionSpecialEffects.OverworldEffects());
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "bush_1");
		BlockState bush = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
		ResourceLocation mesh = InstancedConfig.getMeshForBlock(id);
		for (BlockPos pos : new BlockPos[] { new BlockPos(3, 1, 3), new BlockPos(15, 2, 9), new BlockPos(20, 1, 3), new BlockPos(-1, 1, 3) })
			InstancedRegistry.add(null, mesh, level, pos, bush, InstancedConfig.Band.NEAR, 1.0F);
		assertEquals(2, instances(0, 0, 0));
		assertEquals(1, instances(1, 0, 0));
		assertEquals(1, instances(-1, 0, 0));

		new SectionRenderDispatcher(minecraft.levelRenderer, minecraft.getBlockRenderer())
				.rebuildSectionSync(new SectionRenderDispatcher.RenderSection(0, 0, 0, 0), level, Vec3.ZERO);
		assertEquals(0, instances(0, 0, 0));
		assertEquals(1, instances(1, 0, 0));
		assertEquals(1, instances(-1, 0, 0));
	}
}
