// Stand-in for Minecraft's class net.minecraft.world.item.CreativeModeTab: a tab of the creative inventory, with
// the generator of the items it shows.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final boolean hasSearchBar;
    private List<ItemStack> displayItems = List.of();

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.hasSearchBar = builder.hasSearchBar;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean hasSearchBar() {
        return hasSearchBar;
    }

    /** Fills the tab as the game does when the creative inventory opens: its generator, then {@code extra} (the mods' event). */
    public void buildContents(ItemDisplayParameters parameters, java.util.function.Consumer<Output> extra) {
        List<ItemStack> items = new ArrayList<>();
        // Every stack is kept, duplicates included, whatever its visibility; the game throws
        // IllegalStateException when the same stack is added twice and keeps search-tab contents
        // apart.
        Output output = (stack, visibility) -> items.add(stack);
        displayItemsGenerator.accept(parameters, output);
        extra.accept(output);
        displayItems = Collections.unmodifiableList(items);
    }

    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    /**
     * Only one visibility exists in this stub; the game also has PARENT_TAB_ONLY and
     * SEARCH_TAB_ONLY.
     */
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    /** What the game knows when it fills a tab. */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public static class Builder {
        private Component displayName = Component.translatable("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };
        private boolean hasSearchBar;

        public Builder title(Component title) {
            this.displayName = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public Builder withSearchBar() {
            this.hasSearchBar = true;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
