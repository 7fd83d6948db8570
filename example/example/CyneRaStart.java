// Starts CyneRa on the stand-in host (stubs/), doing NeoForge's part and no more: it sets the
// loading mod list from the arguments ("modid" or "modid@version"), asks each mixin config's
// plugin (as Mixin does) whether its patch set applies, constructs the mod's common and client
// entry classes with a mod bus and a ModContainer, loads its config, registers its payloads
// and starts a server, whose commands the mod registers. Arguments after "--" are commands run, as an op
// player standing in an overworld (with a nether beside it), before "--ticks N" server ticks; then it
// prints where each hull and each portal that is left ended.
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

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import qouteall.imm_ptl.core.portal.Portal;

public final class CyneRaStart {

    public static void main(String[] args) throws Exception {
        List<ModFileInfo> mods = new ArrayList<>();
        // "cynera" is always listed first at 1.0.0, so checks for it pass whatever the arguments
        // are.
        mods.add(new ModFileInfo("cynera", "1.0.0"));
        List<String> commands = new ArrayList<>();
        int ticks = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--ticks")) {
                // Takes the next argument as the count. A missing or non-numeric value throws
                // (ArrayIndexOutOfBoundsException or NumberFormatException).
                ticks = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--")) {
                // A later "--" replaces the collected commands rather than adding to them. For
                // example, "sable -- tp_a -- tp_b --ticks 20" yields mods [cynera, sable],
                // commands [tp_b] and 20 ticks.
                commands = new ArrayList<>();
                while (i + 1 < args.length && !args[i + 1].equals("--ticks")) commands.add(args[++i]);
            } else {
                String[] idVersion = args[i].split("@", 2);
                mods.add(new ModFileInfo(idVersion[0], idVersion.length > 1 ? idVersion[1] : "1.0.0"));
            }
        }
        // Must come before any plugin or mod code runs, because RequiredModsMixinPlugin.allPresent
        // answers false while LoadingModList.get() is null.
        LoadingModList.set(new LoadingModList(mods));

        // Each `config = "..."` entry names a mixin config JSON. getFirst throws
        // NoSuchElementException if that JSON has no "plugin" entry.
        for (String config : read("META-INF/neoforge.mods.toml", "config = \"([^\"]+)\"")) {
            String plugin = read(config, "\"plugin\": \"([^\"]+)\"").getFirst();
            // The plugin class needs a public no-argument constructor, as
            // ImmersivePortalsSableMixinPlugin has.
            IMixinConfigPlugin gate = (IMixinConfigPlugin) Class.forName(plugin).getConstructor().newInstance();
            // The package argument is unused by RequiredModsMixinPlugin; onLoad only logs any
            // missing mods.
            gate.onLoad(null);
            // Empty names are enough here because the plugins shown decide per config and ignore
            // the target and mixin names.
            System.out.println("patch set " + config + ": "
                    + (gate.shouldApplyMixin("", "") ? "active" : "inactive"));
        }

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer("cynera", modBus);
        // Must run before the payload event is posted, since this constructor is what adds
        // CyneRa's payload listener to modBus.
        new CyneRa(modBus, container);
        new CyneRaClient(container);
        // CyneRaConfig's helpers return defaults until SPEC.isLoaded(), so the values printed
        // below depend on this load.
        for (ModConfig config : container.getConfigs()) {
            config.load(Path.of("run", "config"));
        }
        // CyneRa's listener exists only if the patch was active at construction; otherwise none of
        // its payloads appear in the list.
        modBus.post(new RegisterPayloadHandlersEvent());
        System.out.println("payloads: " + PayloadRegistrar.CLIENT_BOUND.keySet().stream()
                .map(type -> type.id().toString()).sorted().toList());
        MinecraftServer server = new MinecraftServer();
        // Prints each root command with the names of its direct children, one level deep only.
        for (var command : server.getCommands().getDispatcher().getRoot().getArguments()) {
            System.out.println("command /" + command.getName() + " " + command.getArguments().stream()
                    .map(ArgumentBuilder::getName).toList());
        }
        System.out.println("Immersive Portals x Sable patch active: " + CyneRa.immersivePortalsPatchActive());
        System.out.println("debug logging: " + DebugLogging.enabled()
                + ", side arms stay real: " + CyneRaConfig.sideArmsStayReal()
                + ", hull light per portal side: " + CyneRaConfig.hullLightPerPortalSide()
                + ", balloon lift continuity: " + CyneRaConfig.balloonLiftContinuity());

        // With no commands and no ticks, the run stops after the start-up report, without creating
        // levels or a player.
        if (commands.isEmpty() && ticks == 0) return;
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        // Built for its effect alone; the reference is not kept.
        new ServerLevel(server, Level.NETHER);
        ServerPlayer player = new ServerPlayer(server, overworld);
        // The player stands at block centre (0.5, 64.0, 0.5) before joining, so relative
        // coordinates in the commands start from there.
        player.teleportTo(0.5, 64.0, 0.5);
        server.getPlayerList().placeNewPlayer(player);
        for (String command : commands) {
            System.out.println("> /" + command);
            // Permission level 4 gives the source operator rights, so permission-gated commands
            // such as the labs are allowed.
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withPermission(4), command);
        }
        // Ticks run only after every command. The time-left supplier always returns true, so each
        // tick runs in full.
        for (int tick = 0; tick < ticks; tick++) server.tickServer(() -> true);
        System.out.println("after " + ticks + " ticks:");
        // Walks every level, so hulls and portals that crossed into the nether are reported there.
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerSubLevel hull : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                var pos = hull.logicalPose().position();
                System.out.printf("hull %s (%s) in %s at (%.2f, %.2f, %.2f)%n", hull.getUniqueId(), hull.getName(),
                        level.dimension().location(), pos.x, pos.y, pos.z);
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Portals already marked removed are skipped.
                if (entity instanceof Portal portal && !portal.isRemoved()) {
                    var origin = portal.getOriginPos();
                    System.out.printf("portal %s in %s at (%.2f, %.2f, %.2f)%n", portal.getUUID(),
                            level.dimension().location(), origin.x, origin.y, origin.z);
                }
            }
        }
        System.out.printf("player in %s at (%.2f, %.2f, %.2f)%n", player.level().dimension().location(),
                player.getX(), player.getY(), player.getZ());
    }

    /**
     * Loads the resource through the class loader and returns group 1 of each regex match, in file
     * order. A missing resource leaves in null, and readAllBytes then throws NullPointerException.
     */
    private static List<String> read(String resource, String regex) throws Exception {
        try (InputStream in = CyneRaStart.class.getClassLoader().getResourceAsStream(resource)) {
            Matcher matcher = Pattern.compile(regex).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<String> found = new ArrayList<>();
            while (matcher.find()) found.add(matcher.group(1));
            return found;
        }
    }
}
