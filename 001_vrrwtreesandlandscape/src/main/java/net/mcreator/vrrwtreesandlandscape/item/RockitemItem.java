/*
 * Defines a plain item with default properties and no behavior of its own.
 */
package net.mcreator.vrrwtreesandlandscape.item;

import net.minecraft.world.item.Item;

public class RockitemItem extends Item {
	public RockitemItem() {
		super(new Item.Properties());
	}
}
