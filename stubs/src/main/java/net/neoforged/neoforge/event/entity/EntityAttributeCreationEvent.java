// Stand-in for NeoForge's event net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent: posted on the
// mod bus for the mods to give their living entity types their attributes.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        if (DefaultAttributes.hasSupplier(type)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + type);
        }
        // Goes straight into DefaultAttributes; NeoForge's event keeps its own map.
        DefaultAttributes.put(type, supplier);
    }
}
