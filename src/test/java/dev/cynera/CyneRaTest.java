/*
 * Constructs the common entry class with sable alone, then with sable and imm_ptl, and checks what
 * each load wires up. Alone, the single config is the COMMON spec and posting the payload event
 * registers no client-bound payloads. With both mods, seven payloads register and the captured log
 * names all three server parts. It finally checks that a fresh server's command tree has no cynera
 * root.
 */
package dev.cynera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.core.CyneRaConfig;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** Constructing the common entry class registers the config, the payloads and the server parts. */
class CyneRaTest {

    @Test
    void commonLoadRegistersItsPartsOnlyWithSableAndImmersivePortals() {
        // Production mode, which the final check relies on: the assertion's message places the
        // /cynera commands in dev runs only.
        FMLEnvironment.production = true;
        ModLoad.mods("sable");
        ModLoad alone = ModLoad.construct();
        assertEquals(1, alone.container.getConfigs().size());
        assertSame(CyneRaConfig.SPEC, alone.container.getConfigs().getFirst().getSpec());
        assertEquals(ModConfig.Type.COMMON, alone.container.getConfigs().getFirst().getType());
        alone.modBus.post(new RegisterPayloadHandlersEvent());
        assertTrue(PayloadRegistrar.CLIENT_BOUND.isEmpty(), "no Immersive Portals: no payloads");

        ModLoad.mods("sable", "imm_ptl");
        // Captures construction and payload registration together, so each part's enable message
        // is caught whichever step logs it.
        String log = ModLoad.capturedLog(() -> {
            ModLoad both = ModLoad.construct();
            both.modBus.post(new RegisterPayloadHandlersEvent());
        });
        assertEquals(7, PayloadRegistrar.CLIENT_BOUND.size());
        for (String part : List.of("sub-level portal transit enabled", "ghost physics bodies enabled", "mounted portals enabled")) {
            assertTrue(log.contains(part), part + " in " + log);
        }
        assertTrue(new MinecraftServer().getCommands().getDispatcher().getRoot().getArguments().stream()
                .noneMatch(command -> command.getName().equals("cynera")), "the /cynera labs are for dev runs only");
    }
}
