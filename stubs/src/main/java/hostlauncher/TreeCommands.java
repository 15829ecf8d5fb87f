// The host launcher's trees and worlds: a sapling advancing on a random tick, world generation placing a tree,
// the player breaking a block, the world's tree mode, and a new world.
package hostlauncher;

import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class TreeCommands {
    /** How far around a position the changes a command made are looked for: 12 blocks aside, 4 down, 28 up. */
    private static final int AROUND = 12;
    private final PrintStream out;

    private TreeCommands(PrintStream out) {
        this.out = out;
    }

    public static void add(HostLauncher launcher) {
        TreeCommands trees = new TreeCommands(launcher.out());
        launcher.command("grow", "grow <x> <y> <z>   the sapling there advances, as on a random tick; prints the blocks that changed", trees::grow);
        launcher.command("worldgen", "worldgen tree <x> <y> <z> <kind>   world generation places the vanilla tree feature of that kind"
                + " (oak, birch, spruce, jungle_tree, dark_oak, acacia, cherry, mangrove) there; prints the blocks that changed", trees::worldgen);
        launcher.command("break", "break <x> <y> <z>   the player breaks the block; prints the blocks that changed", trees::breakBlock);
        launcher.command("mode", "mode   the world's saved data (its tree mode) and the common config", args -> trees.mode());
        launcher.command("world", "world new   leaves this world (its server stops) and creates a new one, whose spawn chunks load", trees::world);
    }

    private void grow(String[] args) {
        if (args.length != 3) {
            out.println("usage: grow <x> <y> <z>");
            return;
        }
        ServerLevel level = WorldCommands.level();
        BlockPos pos = WorldCommands.pos(args);
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SaplingBlock sapling)) {
            out.println(state + WorldCommands.at(pos) + " is no sapling");
            return;
        }
        out.println(state + WorldCommands.at(pos) + " advances");
        // A real random tick advances a sapling only when the light above it is at least 9 and a
        // one-in-seven roll succeeds. Calling advanceTree here skips both checks, so the sapling
        // advances on every run.
        changes(pos, () -> sapling.advanceTree(level, pos, state, level.getRandom()));
    }

    private void worldgen(String[] args) {
        TreeConfiguration tree = args.length == 5 && args[0].equals("tree") ? TreeFeatures.BY_NAME.get(args[4]) : null;
        if (tree == null) {
            out.println("usage: worldgen tree <x> <y> <z> <" + String.join("|", TreeFeatures.BY_NAME.keySet()) + ">");
            return;
        }
        ServerLevel level = WorldCommands.level();
        BlockPos pos = WorldCommands.pos(new String[] {args[1], args[2], args[3]});
        changes(pos, () -> out.println(args[4] + " tree feature" + WorldCommands.at(pos) + (Feature.TREE.place(
                new FeaturePlaceContext<>(new WorldGenRegion(level), level.getRandom(), pos, tree)) ? " placed" : " not placed")));
    }

    private void breakBlock(String[] args) {
        if (args.length != 3) {
            out.println("usage: break <x> <y> <z>");
            return;
        }
        ServerLevel level = WorldCommands.level();
        BlockPos pos = WorldCommands.pos(args);
        out.println("Player breaks " + level.getBlockState(pos) + WorldCommands.at(pos));
        changes(pos, () -> level.destroyBlock(pos, true));
    }

    /** Runs the action and prints, by block, how many positions around {@code center} it changed to or from it. */
    private void changes(BlockPos center, Runnable action) {
        ServerLevel level = WorldCommands.level();
        Map<BlockPos, BlockState> before = new java.util.HashMap<>();
        forEachAround(center, pos -> before.put(pos, level.getBlockState(pos)));
        action.run();
        Map<String, Integer> placed = new TreeMap<>();
        Map<String, Integer> removed = new TreeMap<>();
        forEachAround(center, pos -> {
            BlockState now = level.getBlockState(pos);
            BlockState was = before.get(pos);
            if (now != was) {
                if (!now.isAir()) {
                    placed.merge(String.valueOf(BuiltInRegistries.BLOCK.getKey(now.getBlock())), 1, Integer::sum);
                }
                if (!was.isAir() && now.getBlock() != was.getBlock()) {
                    removed.merge(String.valueOf(BuiltInRegistries.BLOCK.getKey(was.getBlock())), 1, Integer::sum);
                }
            }
        });
        out.println("now" + WorldCommands.at(center) + ": " + level.getBlockState(center));
        placed.forEach((block, count) -> out.println("set " + count + " " + block));
        removed.forEach((block, count) -> out.println("removed " + count + " " + block));
    }

    private static void forEachAround(BlockPos center, java.util.function.Consumer<BlockPos> action) {
        for (int x = -AROUND; x <= AROUND; x++) {
            for (int y = -4; y <= 28; y++) {
                for (int z = -AROUND; z <= AROUND; z++) {
                    action.accept(center.offset(x, y, z));
                }
            }
        }
    }

    private void mode() {
        ServerLevel level = WorldCommands.level();
        level.getDataStorage().save();
        for (Map.Entry<String, CompoundTag> data : level.getDataStorage().savedData().entrySet()) {
            out.println("world data " + data.getKey() + ": " + data.getValue());
        }
        for (ModContainer mod : ModList.get().getMods()) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() == ModConfig.Type.COMMON) {
                    ((ModConfigSpec) config.getSpec()).loadedValues().forEach((key, value) -> out.println("config " + key + " = " + value));
                }
            }
        }
    }

    private void world(String[] args) {
        if (args.length != 1 || !args[0].equals("new")) {
            out.println("usage: world new");
            return;
        }
        ServerLevel old = WorldCommands.level();
        // A game server posts ServerStoppingEvent before it unloads its levels, and it unloads
        // every level. Here only this one level's unload and the stopped event are posted.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(old));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(old.getServer()));
        WorldCommands.newLevel();
        GameCommands.startLevel();
        out.println("new world; the player joins it with player <x> <y> <z>");
    }
}
