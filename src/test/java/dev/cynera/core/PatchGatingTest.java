/*
 * Checks that each mixin config plugin's shouldApplyMixin answer follows the mods handed to
 * ModLoad.mods, and that CyneRa.immersivePortalsPatchActive matches the Immersive Portals–Sable
 * set. A second test gates that set on the micimmptl version. Before each version, the helper
 * clears the bridge's cached oldCopyInstalled, then requires the Sable set, the Sodium rearm set
 * and the patch flag to give one answer.
 */
package dev.cynera.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.CyneRa;
import dev.cynera.ModLoad;
import dev.cynera.aeronautics.AeronauticsPortalsMixinPlugin;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSableMixinPlugin;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSodiumRearmMixinPlugin;
import dev.cynera.immersive_portals_sable.MicImmersivePortalsBridge;
import dev.cynera.sable_voxy.SableVoxyMixinPlugin;
import dev.cynera.simulated.SimulatedPortalsMixinPlugin;
import dev.cynera.veil.ImmersivePortalsVeilMixinPlugin;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class PatchGatingTest {

    @Test
    void eachPatchSetAppliesOnlyWithItsMods() {
        ModLoad.mods("sable", "imm_ptl", "veil", "aeronautics");
        assertTrue(applies(new ImmersivePortalsSableMixinPlugin()));
        assertTrue(applies(new ImmersivePortalsVeilMixinPlugin()));
        assertTrue(applies(new AeronauticsPortalsMixinPlugin()));
        // Each refused set carries a message naming the mod it lacks from the four given above.
        assertFalse(applies(new ImmersivePortalsSodiumRearmMixinPlugin()), "no sodium");
        assertFalse(applies(new SimulatedPortalsMixinPlugin()), "no simulated");
        assertFalse(applies(new SableVoxyMixinPlugin()), "no voxy, no iris");
        assertTrue(CyneRa.immersivePortalsPatchActive());

        // Dropping sable alone turns off both the Sable set and the patch flag, although imm_ptl
        // stays listed.
        ModLoad.mods("imm_ptl", "veil");
        assertFalse(applies(new ImmersivePortalsSableMixinPlugin()), "no sable");
        assertFalse(CyneRa.immersivePortalsPatchActive());
    }

    @Test
    void anOldMicimmptlStandsTheImmersivePortalsSableSetDown() throws Exception {
        // 1.2.9 counts as an old copy and sets the Sable set down; 1.3.0 lets it apply.
        assertEquals(false, gate("1.2.9"));
        assertEquals(true, gate("1.3.0"));
    }

    private static boolean gate(String micimmptlVersion) throws Exception {
        ModLoad.mods("sable", "imm_ptl", "sodium", "micimmptl@" + micimmptlVersion);
        // The cache is static, so it is written with a null target; without clearing it, the
        // second version would reuse the first answer.
        Field cached = MicImmersivePortalsBridge.class.getDeclaredField("oldCopyInstalled");
        cached.setAccessible(true);
        cached.set(null, null); // a new launch
        boolean sable = applies(new ImmersivePortalsSableMixinPlugin());
        // Sodium is listed in every gate run, so the rearm set must apply exactly when the Sable
        // set does.
        assertEquals(sable, applies(new ImmersivePortalsSodiumRearmMixinPlugin()));
        assertEquals(sable, CyneRa.immersivePortalsPatchActive());
        return sable;
    }

    /**
     * onLoad runs before shouldApplyMixin, and every plugin is asked about the same pair of class
     * names.
     */
    private static boolean applies(IMixinConfigPlugin plugin) {
        plugin.onLoad("dev.cynera");
        return plugin.shouldApplyMixin("net.minecraft.Target", "dev.cynera.Mixin");
    }
}
