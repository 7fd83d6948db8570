// Stand-in for FML's ModConfig: one registered config of a mod. load() does what FML's
// config tracker does: reads the file (plain "key = value" lines), hands the values to the
// spec and posts ModConfigEvent.Loading on the owning mod's bus; save() writes it back
// and posts ModConfigEvent.Reloading, as FML's file watcher does.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private Path file;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return container.getModId() + "-" + type.name().toLowerCase() + ".toml";
    }

    /** Reads this config from {@code configDir} and posts the loading event. */
    public void load(Path configDir) {
        file = configDir.resolve(getFileName());
        Map<String, String> values = new LinkedHashMap<>();
        try {
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int eq = line.indexOf('=');
                    if (eq > 0 && !line.trim().startsWith("#")) {
                        values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        spec.acceptConfig(values, this::save);
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }

    /** Writes the spec's values back to its file; FML's file watcher then posts the reloading event. */
    public void save() {
        if (file == null) return;
        StringBuilder text = new StringBuilder();
        spec.values().forEach((key, value) -> text.append(key).append(" = ").append(value).append('\n'));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        container.getEventBus().post(new ModConfigEvent.Reloading(this));
    }
}
