// The host launcher's entities and player: spawning entities, the player joining or moving, the player's
// attacks and clicks, and the list of the level's entities.
package hostlauncher;

import java.io.PrintStream;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class EntityCommands {
    private final PrintStream out;
    private final boolean client;
    private ServerPlayer player;

    private EntityCommands(PrintStream out, boolean client) {
        this.out = out;
        this.client = client;
    }

    public static void add(HostLauncher launcher) {
        EntityCommands entities = new EntityCommands(launcher.out(), launcher.isClient());
        launcher.command("fill", "fill <x1> <y1> <z1> <x2> <y2> <z2> <block>   sets every block of the box, as setblock does", entities::fill);
        launcher.command("spawn", "spawn <entity> <x> <y> <z>   spawns the entity there", entities::spawn);
        launcher.command("player", "player <x> <y> <z>   the player joins (or respawns, if dead), or moves, there (its client moves it;"
                + " with --client, the client joins the world and gets its blocks)", entities::player);
        launcher.command("kill", "kill <entity id>   as /kill: the entity takes the generic kill", entities::kill);
        launcher.command("attack", "attack <entity id>   the player hits the entity (bare-handed)", entities::attack);
        launcher.command("click", "click <x> <y> <z> [ticks]   the player holds left click on the block, bare-handed, for the ticks (1)", entities::click);
        launcher.command("collide", "collide <x> <y> <z>   the collision shape the player's movement meets at the block", entities::collide);
        launcher.command("entities", "entities   the level's entities with position and health; the player's inventory", args -> entities.list());
    }

    private void fill(String[] args) {
        if (args.length != 7) {
            out.println("usage: fill <x1> <y1> <z1> <x2> <y2> <z2> <block>");
            return;
        }
        BlockPos a = WorldCommands.pos(args);
        BlockPos b = WorldCommands.pos(new String[] {args[3], args[4], args[5]});
        BlockState state = WorldCommands.block(args[6]).defaultBlockState();
        int count = 0;
        // The loop never checks the box's size, unlike the game's /fill, which refuses a box of
        // more than 32768 blocks under the default game rule.
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                    // Each block is set with UPDATE_KNOWN_SHAPE, so neighbours get no shape
                    // update, and no neighbour is notified afterwards. The game's /fill sets
                    // blocks with UPDATE_CLIENTS alone and then notifies the neighbours of each
                    // block it changed.
                    WorldCommands.level().setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    // Every position of the box is counted, even one that already held the state;
                    // the game's /fill counts only the blocks it actually changed.
                    count++;
                }
            }
        }
        out.println("filled " + count + " blocks with " + state);
    }

    private void spawn(String[] args) {
        if (args.length != 4) {
            out.println("usage: spawn <entity> <x> <y> <z>");
            return;
        }
        ResourceLocation id = ResourceLocation.parse(args[0]);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type == null ? null : type.create(WorldCommands.level());
        if (entity == null) {
            out.println("cannot spawn " + id);
            return;
        }
        entity.setPos(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        WorldCommands.level().addFreshEntity(entity);
        out.println("spawned " + describe(entity));
    }

    private void player(String[] args) {
        if (args.length != 3) {
            out.println("usage: player <x> <y> <z>");
            return;
        }
        ServerLevel level = WorldCommands.level();
        boolean joins = player == null || player.isRemoved() || player.isDeadOrDying() || player.level() != level;
        if (joins) {
            // Joining, or respawning: a dead player comes back as a new one.
            if (player != null) {
                player.discard();
                level.getServer().getPlayerList().remove(player);
            }
            player = new ServerPlayer(level, "Player");
            level.getServer().getPlayerList().placeNewPlayer(player);
            level.addFreshEntity(player);
            NetworkRegistry.connect(player);
        }
        player.teleportTo(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
        if (client) {
            ClientWorld.follow(player);
        }
        out.println("Player " + (joins ? "joined at " : "moved to ") + position(player)
                + (player.onGround() ? ", on the ground" : ", in the air"));
    }

    private boolean noPlayer() {
        if (player == null) {
            out.println("no player: use player <x> <y> <z> first");
            return true;
        }
        return false;
    }

    private void attack(String[] args) {
        if (noPlayer()) {
            return;
        }
        Entity target = args.length == 1 ? WorldCommands.level().getEntity(Integer.parseInt(args[0])) : null;
        if (target == null) {
            out.println("usage: attack <entity id> (an entity of the level)");
            return;
        }
        player.attack(target);
        out.println("Player attacks " + describe(target));
    }

    private void kill(String[] args) {
        Entity target = args.length == 1 ? WorldCommands.level().getEntity(Integer.parseInt(args[0])) : null;
        if (target == null) {
            out.println("usage: kill <entity id> (an entity of the level)");
            return;
        }
        target.kill();
        out.println("killed " + describe(target));
    }

    private void click(String[] args) {
        if (noPlayer()) {
            return;
        }
        if (args.length < 3 || args.length > 4) {
            out.println("usage: click <x> <y> <z> [ticks]");
            return;
        }
        BlockPos pos = WorldCommands.pos(args);
        int ticks = args.length == 4 ? Integer.parseInt(args[3]) : 1;
        out.println("Player holds left click on " + WorldCommands.level().getBlockState(pos) + WorldCommands.at(pos)
                + " for " + ticks + " ticks");
        // The server hears the click start, and its release (abort) after the ticks held.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        for (int i = 0; i < ticks; i++) {
            GameCommands.serverTick(out);
        }
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP,
                PlayerInteractEvent.LeftClickBlock.Action.ABORT));
        out.println("Player's inventory: " + inventory());
    }

    private void collide(String[] args) {
        if (noPlayer()) {
            return;
        }
        if (args.length != 3) {
            out.println("usage: collide <x> <y> <z>");
            return;
        }
        BlockPos pos = WorldCommands.pos(args);
        BlockState state = WorldCommands.level().getBlockState(pos);
        out.println(state + WorldCommands.at(pos));
        out.println("collision for Player: " + state.getCollisionShape(WorldCommands.level(), pos, CollisionContext.of(player)));
    }

    private void list() {
        int count = 0;
        for (Entity entity : WorldCommands.level().getAllEntities()) {
            out.println(describe(entity));
            count++;
        }
        out.println(count + " entities");
        if (player != null) {
            out.println("Player's inventory: " + inventory());
        }
    }

    private String inventory() {
        StringBuilder items = new StringBuilder();
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty()) {
                items.append(items.isEmpty() ? "" : ", ").append(stack.getCount()).append(" ")
                        .append(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        return items.isEmpty() ? "empty" : items.toString();
    }

    private static String position(Entity entity) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", entity.getX(), entity.getY(), entity.getZ());
    }

    static String name(Entity entity) {
        return "#" + entity.getId() + " " + (entity instanceof ServerPlayer ? "Player" : entity.getType().toString());
    }

    private static String describe(Entity entity) {
        String what = entity instanceof FallingBlockEntity block ? " (" + block.getBlockState() + ")" : "";
        String health = entity instanceof LivingEntity living
                ? String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getMaxHealth())
                        + (living.isDeadOrDying() ? " dead" : "")
                : "";
        return name(entity) + what + " at " + position(entity) + health;
    }
}
