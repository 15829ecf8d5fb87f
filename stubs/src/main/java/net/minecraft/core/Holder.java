// Stand-in for Minecraft's interface net.minecraft.core.Holder: holds a registry value (with its key and tags, when
// the registry gives it).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** The value's key in its registry; a direct holder has none. */
    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    /** The tags the value is in; a direct holder is in none. */
    default Stream<TagKey<T>> tags() {
        return Stream.empty();
    }

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    /** A registry entry: its key and value, and its tags as the registry binds them. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return owner.tagsOf(value);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
