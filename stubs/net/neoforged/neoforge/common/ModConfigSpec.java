// Stand-in for NeoForge's ModConfigSpec: a config built from typed values with defaults.
// As in NeoForge, a value read before its config has loaded throws IllegalStateException.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Runnable save;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    @Override
    public void acceptConfig(Map<String, String> read, Runnable save) {
        this.save = save;
        for (ConfigValue<?> value : values) {
            value.accept(read.get(value.path));
        }
    }

    @Override
    public Map<String, String> values() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach(value -> out.put(value.path, String.valueOf(value.value)));
        return out;
    }

    @Override
    public boolean isLoaded() {
        return save != null;
    }

    public void save() {
        if (save != null) save.run();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * The lines are dropped here, so the saved file carries no comments; NeoForge attaches
         * them to the next defined value and writes them into the file.
         */
        public Builder comment(String... lines) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            BooleanValue value = new BooleanValue(path, defaultValue);
            values.add(value);
            return value;
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            EnumValue<E> value = new EnumValue<>(path, defaultValue,
                    text -> Enum.valueOf(defaultValue.getDeclaringClass(), text));
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(String path, T defaultValue, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
        }

        void accept(String text) {
            T parsed = defaultValue;
            if (text != null) {
                try {
                    parsed = parser.apply(text);
                } catch (IllegalArgumentException corrected) {
                    parsed = defaultValue;
                }
            }
            value = parsed;
        }

        public T get() {
            if (!spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        public void set(T newValue) {
            value = newValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, Boolean::valueOf);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue, Function<String, E> parser) {
            super(path, defaultValue, parser);
        }
    }
}
