// Stand-in for Minecraft's class net.minecraft.world.entity.player.Inventory: a player's 36 slots (the first nine
// the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int SIZE = 36;
    /**
     * Every item stacks to 64 here; Minecraft uses each item's own limit.
     */
    private static final int MAX_STACK = 64;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.EMPTY));
    public int selected;

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Puts the stack on stacks of its item, then in empty slots; what finds no room is lost (no item entities here). */
    public void placeItemBackInInventory(ItemStack stack) {
        int left = stack.getCount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int slot = 0; slot < SIZE && left > 0; slot++) {
                ItemStack present = items.get(slot);
                boolean fits = pass == 0 ? !present.isEmpty() && present.getItem() == stack.getItem() : present.isEmpty();
                if (fits && present.getCount() < MAX_STACK) {
                    int moved = Math.min(left, MAX_STACK - present.getCount());
                    items.set(slot, new ItemStack(stack.getItem(), present.getCount() + moved));
                    left -= moved;
                }
            }
        }
    }
}
