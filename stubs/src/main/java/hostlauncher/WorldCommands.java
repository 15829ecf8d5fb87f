// The host launcher's world: one server level that holds blocks, and the commands for what a world edit, a
// player or the game does to its blocks.
package hostlauncher;

import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers four console commands on the launcher, and all of them act on one shared ServerLevel.
 * add must run before level() or newLevel(), because both read the static current instance. Each
 * command parses x y z through pos and a block id through block, which throws
 * IllegalArgumentException for ids the block registry lacks. setblock writes the default state
 * directly, place goes through the block's item and a placement context, shape prints the state's
 * two shapes, and neighbor replays a change below through updateShape and then updateOrDestroy.
 */
public final class WorldCommands {
    private static WorldCommands current;
    private ServerLevel level = new ServerLevel();
    private final PrintStream out;

    private WorldCommands(PrintStream out) {
        this.out = out;
    }

    public static void add(HostLauncher launcher) {
        WorldCommands world = new WorldCommands(launcher.out());
        current = world;
        launcher.command("setblock", "setblock <x> <y> <z> <block>   sets the block as a world edit does: no placement check, no neighbour updates", world::setblock);
        launcher.command("place", "place <x> <y> <z> <block> [facing]   a player facing north (or facing) places the block; prints placed or refused", world::place);
        launcher.command("shape", "shape <x> <y> <z>   the block's outline and collision shape, as the game asks for them", world::shape);
        launcher.command("neighbor", "neighbor <x> <y> <z>   the block below changed: the block there stays or breaks", world::neighbor);
    }

    /** The launcher's server level, for the other commands. */
    static ServerLevel level() {
        return current.level;
    }

    /** A new world: a new server with its level, which the commands use from now on. */
    static ServerLevel newLevel() {
        current.level = new ServerLevel();
        return current.level;
    }

    static BlockPos pos(String[] args) {
        return new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    static String at(BlockPos pos) {
        return " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    static Block block(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        if (!BuiltInRegistries.BLOCK.containsKey(location)) {
            throw new IllegalArgumentException("unknown block " + location);
        }
        return BuiltInRegistries.BLOCK.get(location);
    }

    private void setblock(String[] args) {
        if (args.length != 4) {
            out.println("usage: setblock <x> <y> <z> <block>");
            return;
        }
        BlockPos pos = pos(args);
        level.setBlock(pos, block(args[3]).defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        out.println("set " + level.getBlockState(pos) + at(pos));
    }

    private void place(String[] args) {
        Direction facing = args.length == 5 ? Direction.byName(args[4]) : Direction.NORTH;
        if (args.length < 4 || args.length > 5 || facing == null) {
            out.println("usage: place <x> <y> <z> <block> [down|up|north|south|west|east]");
            return;
        }
        BlockPos pos = pos(args);
        Block block = block(args[3]);
        if (!(block.asItem() instanceof BlockItem item)) {
            out.println("no item places " + BuiltInRegistries.BLOCK.getKey(block));
            return;
        }
        // Looking straight up or down, the player's body still faces north.
        Direction horizontal = facing.getStepY() == 0 ? facing : Direction.NORTH;
        InteractionResult result = item.place(new BlockPlaceContext(level, pos, facing, horizontal));
        out.println(result == InteractionResult.SUCCESS ? "placed " + level.getBlockState(pos) + at(pos)
                : "refused " + BuiltInRegistries.BLOCK.getKey(block) + at(pos));
    }

    private void shape(String[] args) {
        if (args.length != 3) {
            out.println("usage: shape <x> <y> <z>");
            return;
        }
        BlockPos pos = pos(args);
        BlockState state = level.getBlockState(pos);
        out.println(state + at(pos));
        out.println("outline: " + state.getShape(level, pos));
        out.println("collision: " + state.getCollisionShape(level, pos));
    }

    private void neighbor(String[] args) {
        if (args.length != 3) {
            out.println("usage: neighbor <x> <y> <z>");
            return;
        }
        BlockPos pos = pos(args);
        BlockPos below = pos.below();
        BlockState state = level.getBlockState(pos);
        BlockState updated = state.updateShape(Direction.DOWN, level.getBlockState(below), level, pos, below);
        Block.updateOrDestroy(state, updated, level, pos, Block.UPDATE_ALL, 511);
        BlockState now = level.getBlockState(pos);
        out.println(state + at(pos) + (now == state ? " stays" : now.isAir() ? " breaks" : " becomes " + now));
    }
}
