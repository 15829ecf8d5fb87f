/*
 * Registers the boss and its thrown-club entity types with a deferred entity-type register under
 * the mod namespace. The suppliers resolve only after REGISTRY has been attached and registration
 * has run, which is why GiantClubBoss calls CLUB_PROJECTILE.get() only at throw time.
 */
package net.mcreator.vrrwtreesandlandscape.entity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
	public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(Registries.ENTITY_TYPE, "vrrw_trees_and_landscape");

	/**
	 * The boss hitbox is 2.8 wide and 5.5 tall, while the club is a 0.8 cube tracked over a
	 * shorter range.
	 */
	public static final Supplier<EntityType<GiantClubBoss>> GIANT_CLUB_BOSS = REGISTRY.register("giant_club_boss",
			() -> EntityType.Builder.of(GiantClubBoss::new, MobCategory.MONSTER)
					.sized(2.8f, 5.5f)
					.clientTrackingRange(12)
					.build("giant_club_boss"));

	public static final Supplier<EntityType<ClubProjectile>> CLUB_PROJECTILE = REGISTRY.register("club_projectile",
			() -> EntityType.Builder.<ClubProjectile>of(ClubProjectile::new, MobCategory.MISC)
					.sized(0.8f, 0.8f)
					.clientTrackingRange(8)
					.build("club_projectile"));
}
