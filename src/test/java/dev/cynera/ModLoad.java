package dev.cynera;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** Test fixture: NeoForge's part of a launch on the stand-in host. */
public final class ModLoad {
    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer("cynera", modBus);

    private ModLoad() {
    }

    /** The loading mod list: each entry "modid" or "modid@version". */
    public static void mods(String... mods) {
        List<ModFileInfo> files = new ArrayList<>();
        for (String mod : mods) {
            String[] idVersion = mod.split("@", 2);
            files.add(new ModFileInfo(idVersion[0], idVersion.length > 1 ? idVersion[1] : "1.0.0"));
        }
        LoadingModList.set(new LoadingModList(files));
    }

    /** Constructs the common entry class as NeoForge does. */
    public static ModLoad construct() {
        ModLoad load = new ModLoad();
        new CyneRa(load.modBus, load.container);
        return load;
    }

    /** Loads the registered configs from {@code configDir}, posting the loading event. */
    public ModLoad loadConfig(Path configDir) {
        for (ModConfig config : container.getConfigs()) {
            config.load(configDir);
        }
        return this;
    }

    /** What the loggers (slf4j-simple, on System.err) print while {@code logging} runs. */
    public static String capturedLog(Runnable logging) {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            logging.run();
        } finally {
            System.setErr(err);
        }
        return bytes.toString();
    }
}
