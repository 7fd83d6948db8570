/*
 * Constructs the client entry class twice with the ModLoad fixture, first with only cynera and
 * sable in the mod list and then with imm_ptl added, and checks what each construction hooks up.
 * The first pass finds the options screen factory on the container and sees the mixin audit log a
 * screen when one is opened. It also shows that a client-mounted portal survives a logout event.
 * The second pass posts the same logout and expects the mount gone, so the portal's UUID links
 * both passes through SubLevelMountedPortals' shared state.
 */
package dev.cynera;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.client.gui.CyneRaOptionsScreen;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

class CyneRaClientTest {

    @Test
    void registersItsPartsAndTheClientPatchOnlyWhenImmersivePortalsSableIsActive() {
        System.setProperty("cynera.mixinAudit", "true");
        Portal portal = new Portal(Portal.ENTITY_TYPE, null);

        // Without Immersive Portals: the factory and the audit, no client patch parts.
        ModLoad.mods("cynera", "sable");
        ModLoad plain = ModLoad.construct();
        new CyneRaClient(plain.container);
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        IConfigScreenFactory factory = plain.container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(CyneRaOptionsScreen.class, factory.createScreen(plain.container, modList));
        String log = ModLoad.capturedLog(() -> Minecraft.getInstance().setScreen(modList));
        assertTrue(log.contains("mixin audit: screen"), log);
        // Marked mounted just before the logout, so the next assertion holds only if nothing
        // listening to the logout cleared it.
        SubLevelMountedPortals.setClientMounted(portal.getUUID(), true);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(SubLevelMountedPortals.isMounted(portal), "no mounted-portal client part registered");

        // With Sable and Immersive Portals: the client parts listen (leaving a server drops mounts).
        ModLoad.mods("cynera", "sable", "imm_ptl");
        new CyneRaClient(ModLoad.construct().container);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Still the mount set in the first pass; only the second construction added a listener
        // that clears it on logout.
        assertFalse(SubLevelMountedPortals.isMounted(portal));
    }
}
