// Stand-in for Minecraft's class net.minecraft.world.item.ItemStack: a number of one item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);
    private final Item item;
    private final int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = this.item == null ? 0 : count;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /** Both hold the same item (counts aside). */
    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    /** Both hold the same item in the same count. */
    public static boolean matches(ItemStack first, ItemStack second) {
        // Only item and count are compared; Minecraft also compares data components.
        return first.isEmpty() && second.isEmpty() || isSameItem(first, second) && first.getCount() == second.getCount();
    }
}
