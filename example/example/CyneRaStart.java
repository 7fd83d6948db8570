// Starts CyneRa on the stand-in host (stubs/), doing NeoForge's part and no more: it sets the
// loading mod list from the arguments ("modid" or "modid@version"), asks each mixin config's
// plugin (as Mixin does) whether its patch set applies, constructs the mod's common and client
// entry classes with a mod bus and a ModContainer, loads its config, registers its payloads
// and starts a server, whose commands the mod registers.
package example;

import com.mojang.brigadier.builder.ArgumentBuilder;

import dev.cynera.CyneRa;
import dev.cynera.CyneRaClient;
import dev.cynera.core.CyneRaConfig;
import dev.cynera.core.DebugLogging;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

public final class CyneRaStart {

    public static void main(String[] args) throws Exception {
        List<ModFileInfo> mods = new ArrayList<>();
        mods.add(new ModFileInfo("cynera", "1.0.0"));
        for (String arg : args) {
            String[] idVersion = arg.split("@", 2);
            mods.add(new ModFileInfo(idVersion[0], idVersion.length > 1 ? idVersion[1] : "1.0.0"));
        }
        LoadingModList.set(new LoadingModList(mods));

        for (String config : read("META-INF/neoforge.mods.toml", "config = \"([^\"]+)\"")) {
            String plugin = read(config, "\"plugin\": \"([^\"]+)\"").getFirst();
            IMixinConfigPlugin gate = (IMixinConfigPlugin) Class.forName(plugin).getConstructor().newInstance();
            gate.onLoad(null);
            System.out.println("patch set " + config + ": "
                    + (gate.shouldApplyMixin("", "") ? "active" : "inactive"));
        }

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("cynera", modBus);
        new CyneRa(modBus, container);
        new CyneRaClient(container);
        for (ModConfig config : container.getConfigs()) {
            config.load(Path.of("run", "config"));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        System.out.println("payloads: " + PayloadRegistrar.CLIENT_BOUND.keySet().stream()
                .map(type -> type.id().toString()).sorted().toList());
        MinecraftServer server = new MinecraftServer();
        for (var command : server.getCommands().getDispatcher().getRoot().getArguments()) {
            System.out.println("command /" + command.getName() + " " + command.getArguments().stream()
                    .map(ArgumentBuilder::getName).toList());
        }
        System.out.println("Immersive Portals x Sable patch active: " + CyneRa.immersivePortalsPatchActive());
        System.out.println("debug logging: " + DebugLogging.enabled()
                + ", side arms stay real: " + CyneRaConfig.sideArmsStayReal()
                + ", hull light per portal side: " + CyneRaConfig.hullLightPerPortalSide()
                + ", balloon lift continuity: " + CyneRaConfig.balloonLiftContinuity());
    }

    private static List<String> read(String resource, String regex) throws Exception {
        try (InputStream in = CyneRaStart.class.getClassLoader().getResourceAsStream(resource)) {
            Matcher matcher = Pattern.compile(regex).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> found = new ArrayList<>();
            while (matcher.find()) found.add(matcher.group(1));
            return found;
        }
    }
}
