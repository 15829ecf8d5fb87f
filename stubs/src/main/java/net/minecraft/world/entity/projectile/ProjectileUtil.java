// Stand-in for Minecraft's class net.minecraft.world.entity.projectile.ProjectileUtil: what a projectile's next
// move would hit first: a block's collision box or an entity's box.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> canHit) {
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(projectile.getDeltaMovement());
        HitResult hit = BlockHitResult.miss(to, BlockPos.containing(to));
        double nearest = Double.MAX_VALUE;
        AABB swept = new AABB(from.x, from.y, from.z, to.x, to.y, to.z);
        for (int x = Mth.floor(swept.minX); x <= Mth.floor(swept.maxX); x++) {
            for (int y = Mth.floor(swept.minY); y <= Mth.floor(swept.maxY); y++) {
                for (int z = Mth.floor(swept.minZ); z <= Mth.floor(swept.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos, CollisionContext.of(projectile)).toAabbs()) {
                        Optional<Vec3> point = box.move(x, y, z).clip(from, to);
                        if (point.isPresent() && point.get().distanceToSqr(from) < nearest) {
                            nearest = point.get().distanceToSqr(from);
                            hit = new BlockHitResult(point.get(), pos, false);
                        }
                    }
                }
            }
        }
        AABB area = projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(1.0);
        for (Entity entity : level.getEntities(projectile, area, canHit)) {
            Optional<Vec3> point = entity.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && point.get().distanceToSqr(from) < nearest) {
                nearest = point.get().distanceToSqr(from);
                hit = new EntityHitResult(entity, point.get());
            }
        }
        return hit;
    }
}
