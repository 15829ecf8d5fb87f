// Stand-in for Minecraft's class net.minecraft.world.level.block.state.StateDefinition: a block's properties
// and every state their values combine into, one object per combination.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    /**
     * Properties keep the order they were added in; Minecraft sorts them by name, so the order of
     * states, any() and toString output can differ.
     */
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.properties = new LinkedHashMap<>();
        properties.forEach(property -> this.properties.put(property.getName(), property));
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(Map.of());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(combination);
                    values.put(property, value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            states.put(values, factory.apply(owner, Map.copyOf(values)));
        }
    }

    public com.google.common.collect.ImmutableList<S> getPossibleStates() {
        return com.google.common.collect.ImmutableList.copyOf(states.values());
    }

    public S any() {
        return states.values().iterator().next();
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    public java.util.Collection<Property<?>> getProperties() {
        return properties.values();
    }

    /** The state with exactly these property values. */
    public S state(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected; Minecraft also checks the name's format and
                // needs two or more values per property.
                if (properties.stream().anyMatch(p -> p.getName().equals(property.getName()))) {
                    throw new IllegalArgumentException(owner + " has property " + property.getName() + " twice");
                }
                properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
