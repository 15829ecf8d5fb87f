// Stand-in for Minecraft's interface net.minecraft.world.phys.shapes.CollisionContext: who asks for a shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The context of a question no entity asks. */
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    /** The context of a question {@code entity} asks. */
    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    enum Empty implements CollisionContext {
        INSTANCE
    }
}
