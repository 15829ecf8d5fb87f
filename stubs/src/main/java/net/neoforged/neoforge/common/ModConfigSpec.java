// Stand-in for NeoForge's class net.neoforged.neoforge.common.ModConfigSpec: a config specification whose
// values are read from and saved to a TOML file through NightConfig.
package net.neoforged.neoforge.common;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

/**
 * On load, a missing or rejected value is set back to its default, an out-of-range number
 * included: a 15 for a range of 0 to 10 becomes the default, where NeoForge clamps it to 10.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    @Override
    public synchronized void load(Path file) {
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        loaded.load();
        for (ConfigValue<?> value : values) {
            Object raw = loaded.get(value.path);
            if (!value.accepts(raw)) {
                loaded.set(value.path, value.defaultValue);
            }
            if (value.comment != null) {
                loaded.setComment(value.path, value.comment);
            }
        }
        loaded.save();
        config = loaded;
    }

    /** The loaded values by their dotted path, for the launcher's {@code config} command. */
    public synchronized java.util.Map<String, Object> loadedValues() {
        java.util.Map<String, Object> loaded = new java.util.LinkedHashMap<>();
        values.forEach(value -> loaded.put(String.join(".", value.path), value.get()));
        return loaded;
    }

    /** Sets the value at the dotted path from its text and saves the file; false if there is no such valid value. */
    @SuppressWarnings("unchecked")
    public synchronized boolean set(String dottedPath, String text) {
        for (ConfigValue<?> value : values) {
            if (String.join(".", value.path).equals(dottedPath)) {
                Object current = value.get();
                Object parsed = current instanceof Boolean ? (Object) Boolean.valueOf(text)
                        : current instanceof Integer ? (Object) Integer.valueOf(text)
                        : current instanceof Double ? (Object) Double.valueOf(text) : text;
                if (!value.accepts(parsed)) {
                    return false;
                }
                ((ConfigValue<Object>) value).set(parsed);
                save();
                return true;
            }
        }
        return false;
    }

    /** The value at the dotted path, or null: the launcher hands it to the mod's own setters. */
    public ConfigValue<?> find(String dottedPath) {
        return values.stream().filter(value -> String.join(".", value.path).equals(dottedPath)).findFirst().orElse(null);
    }

    public synchronized void save() {
        if (config == null) {
            throw new IllegalStateException("Cannot save config value before config is loaded");
        }
        config.save();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /**
         * A comment given before push stays pending for the next value here, unlike NeoForge,
         * where push gives it to the new section and clears it.
         */
        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), defaultValue, comment));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(pathOf(name), defaultValue, comment, type::isInstance));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, comment, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, comment, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            Predicate<Object> validator = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<List<? extends T>>(pathOf(name), defaultValue, comment, validator));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        final String comment;
        private final Predicate<Object> validator;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        boolean accepts(Object raw) {
            return raw != null && validator.test(raw);
        }

        /** The text read as a value of this kind (true or false, a number, a text), or null if it is no valid value here. */
        public Object parse(String text) {
            Object parsed;
            try {
                parsed = defaultValue instanceof Boolean ? (text.equals("true") || text.equals("false") ? Boolean.valueOf(text) : null)
                        : defaultValue instanceof Integer ? (Object) Integer.valueOf(text)
                        : defaultValue instanceof Double ? (Object) Double.valueOf(text) : text;
            } catch (NumberFormatException e) {
                return null;
            }
            return accepts(parsed) ? parsed : null;
        }

        private CommentedFileConfig config() {
            CommentedFileConfig config = spec == null ? null : spec.config;
            if (config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return config;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return convert(config().get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        public void set(T value) {
            config().set(path, value);
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, Boolean.class::isInstance);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, rangeComment(comment, min, max),
                    raw -> raw instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, rangeComment(comment, min, max),
                    raw -> raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    private static String rangeComment(String comment, Object min, Object max) {
        String range = "Range: " + min + " ~ " + max;
        return comment == null ? range : comment + "\n" + range;
    }
}
