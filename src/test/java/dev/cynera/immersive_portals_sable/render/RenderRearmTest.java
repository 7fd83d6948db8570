/*
 * Checks that a Sodium world-renderer reload rebuilds render data for hulls in both loaded levels,
 * but only once the next client tick runs. The fixture puts one hull in the overworld and one in
 * the nether, and each gets starting render data. The mixin's reload handler is then invoked
 * reflectively. A first tick swaps in new render data for both hulls, and the section helper
 * attaches a fresh plot section to each. A second tick compiles only the nether hull's section.
 */
package dev.cynera.immersive_portals_sable.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.immersive_portals_sable.mixin.SodiumWorldRendererReloadRearmMixin;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A Sodium reload re-arms every loaded hull; hulls in another loaded level compile there. */
class RenderRearmTest {

    @Test
    void reloadRearmsAllHullsAndForeignHullsCompile() throws Exception {
        ClientHostFixture host = new ClientHostFixture();
        ClientSubLevel home = ClientHostFixture.hull(host.overworldHulls, 1, 8.5, 72.0, 8.5);
        ClientSubLevel foreign = ClientHostFixture.hull(host.netherHulls, 2, 8.5, 72.0, 8.5);
        // Building render data up front gives each hull an instance whose identity can be compared
        // after the re-arm.
        home.updateRenderData();
        foreign.updateRenderData();
        SubLevelRenderData homeBefore = home.getRenderData();
        SubLevelRenderData foreignBefore = foreign.getRenderData();

        // Sodium's world renderer reloads: the re-arm is requested and runs on the next client tick.
        Method reload = SodiumWorldRendererReloadRearmMixin.class.getDeclaredMethod("mic$rearmOnReload", CallbackInfo.class);
        reload.setAccessible(true);
        reload.invoke(new SodiumWorldRendererReloadRearmMixin() {
        }, new CallbackInfo("reload", false));
        // The handler only requests the re-arm, so the render data is unchanged until a
        // ClientTickEvent.Post is posted.
        assertSame(homeBefore, home.getRenderData());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertNotSame(homeBefore, home.getRenderData());
        // The nether hull gets new render data too, even though the player's level is the
        // overworld.
        assertNotSame(foreignBefore, foreign.getRenderData());

        // The rebuilt render data gets its (dirty) plot sections.
        SectionRenderDispatcher.RenderSection homeSection = section(home);
        SectionRenderDispatcher.RenderSection foreignSection = section(foreign);
        // A second tick is needed because the sections were attached after the first tick had
        // already rebuilt the render data.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The nether hull compiled on the nether's own dispatcher; the player's level is left to its renderer.
        assertFalse(foreignSection.isDirty());
        assertNotSame(SectionRenderDispatcher.CompiledSection.UNCOMPILED, foreignSection.getCompiled());
        // The overworld hull's section stays dirty and uncompiled, because compiling it is left to
        // the player's own renderer.
        assertTrue(homeSection.isDirty());
        assertSame(SectionRenderDispatcher.CompiledSection.UNCOMPILED, homeSection.getCompiled());
    }

    private static SectionRenderDispatcher.RenderSection section(ClientSubLevel hull) {
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) hull.getRenderData();
        SectionRenderDispatcher dispatcher = data.mic$getSectionRenderDispatcher();
        assertNotNull(dispatcher);
        // The & ~15 rounds minX down to a multiple of 16, the section's origin; for example 130 &
        // ~15 = 128.
        SectionRenderDispatcher.RenderSection section = dispatcher.new RenderSection(
                new BlockPos(hull.getPlot().getBoundingBox().minX() & ~15, 64, 64));
        // Adding the section to allRenderSections is what lets the later tick see it; it starts
        // dirty, which the assertions depend on.
        data.allRenderSections().add(section);
        return section;
    }
}
