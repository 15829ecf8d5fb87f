package net.mcreator.vrrwtreesandlandscape.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side slam debris: the ground slam blasts a round hole into the ground and its blocks fly outward as
 * falling blocks, which land (and settle) around the crater.
 */
public final class ImpactDebris {
    /** Radius of the hole in blocks. */
    private static final int HOLE_RADIUS = 2;
    /** Debris still flying after this many ticks is removed. */
    private static final int MAX_FLIGHT_TICKS = 100;

    /**
     * Weak keys let an unloaded level and its debris list be collected.
     */
    private static final Map<ServerLevel, List<FallingBlockEntity>> FLYING = new WeakHashMap<>();

    private ImpactDebris() {}

    /** Blasts the ground blocks around {@code center} out of the ground, away from {@code impact}. */
    public static void launchHoleDebris(ServerLevel level, BlockPos center, Vec3 impact) {
        RandomSource random = level.getRandom();
        List<FallingBlockEntity> flying = FLYING.computeIfAbsent(level, ignored -> new ArrayList<>());
        for (int dx = -HOLE_RADIUS; dx <= HOLE_RADIUS; dx++) {
            for (int dz = -HOLE_RADIUS; dz <= HOLE_RADIUS; dz++) {
                // With a radius of 2 this keeps a disc of 13 columns: the centre, the 8 neighbours
                // at distance 1 or 2 along an axis, and the 4 diagonals.
                if (dx * dx + dz * dz > HOLE_RADIUS * HOLE_RADIUS) continue;
                BlockPos pos = center.offset(dx, 0, dz);
                BlockState state = level.getBlockState(pos);
                // Only solid, dry ground is blasted out.
                if (state.isAir() || !state.getFluidState().isEmpty()
                        || state.getCollisionShape(level, pos).isEmpty()
                        || state.getDestroySpeed(level, pos) < 0.0F || state.hasBlockEntity()) continue;

                // The falling block takes the block's place, which opens the hole.
                FallingBlockEntity debris = FallingBlockEntity.fall(level, pos, state);
                Vec3 away = new Vec3(pos.getX() + 0.5 - impact.x, 0.0, pos.getZ() + 0.5 - impact.z).normalize();
                // Normalizing a zero vector gives zero, for a block centred exactly under the
                // impact, so a random horizontal direction is used instead.
                if (away.lengthSqr() == 0.0) {
                    away = new Vec3(random.nextGaussian(), 0.0, random.nextGaussian()).normalize();
                }
                double speed = 0.25 + random.nextDouble() * 0.2;
                // Horizontal speed is 0.25 to 0.45 and upward speed 0.55 to 0.85 blocks per tick.
                debris.setDeltaMovement(away.x * speed, 0.55 + random.nextDouble() * 0.3, away.z * speed);
                flying.add(debris);
            }
        }
    }

    /** Forgets the debris that has landed; removes what stays airborne too long. */
    public static void tickLevel(ServerLevel level) {
        List<FallingBlockEntity> flying = FLYING.get(level);
        if (flying == null) return;
        flying.removeIf(debris -> {
            if (debris.isRemoved()) return true;
            // time counts the ticks the falling block has existed.
            if (debris.time > MAX_FLIGHT_TICKS) {
                debris.discard();
                return true;
            }
            return false;
        });
        // Empty lists are dropped so levels without debris cost nothing.
        if (flying.isEmpty()) FLYING.remove(level);
    }
}
