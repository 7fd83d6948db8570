package dev.cynera.immersive_portals_sable.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.cynera.immersive_portals_sable.mixin.LevelRendererAllChangedRearmMixin;
import dev.cynera.immersive_portals_sable.mixin.LevelRendererPlotSkyLightMixin;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.lang.reflect.Method;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A hull is lit by the level it is in, also when that level is not the player's. */
class ForeignSkyLightTest {

    @Test
    void hullsAreLitByTheirOwnLevel() throws Exception {
        ClientHostFixture host = new ClientHostFixture();
        // The same world spot in both levels: open sky in the overworld, a lava-lit cavern in the nether.
        ClientSubLevel home = ClientHostFixture.hull(host.overworldHulls, 1, 8.5, 72.0, 8.5);
        ClientSubLevel foreign = ClientHostFixture.hull(host.netherHulls, 2, 8.5, 72.0, 8.5);
        ClientHostFixture.light(host.overworld, LightLayer.SKY, 8, 72, 8, 15);
        ClientHostFixture.light(host.nether, LightLayer.BLOCK, 8, 72, 8, 12);

        // A renderer reset (LevelRenderer.allChanged) re-arms the hulls; the light registry is rebuilt on the next tick.
        Method allChanged = LevelRendererAllChangedRearmMixin.class.getDeclaredMethod("mic$rearmSubLevelRenderData", CallbackInfo.class);
        allChanged.setAccessible(true);
        allChanged.invoke(new LevelRendererAllChangedRearmMixin() {
        }, new CallbackInfo("allChanged", false));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());

        // LevelRenderer.getLightColor on a dark plot block of each hull, through the mod's return-value hook.
        assertEquals(15 << 20, lightColor(host.overworld, deckBlock(home)));
        assertEquals(12 << 4, lightColor(host.nether, deckBlock(foreign)));
        // A brighter plot-side value is kept per channel.
        assertEquals(15 << 20 | 14 << 4, lightColor(host.overworld, deckBlock(home), 14 << 4));
    }

    private static BlockPos deckBlock(ClientSubLevel hull) {
        return new BlockPos(hull.getPlot().getBoundingBox().minX() + 1, 64, 66);
    }

    private static int lightColor(ClientLevel level, BlockPos pos) throws Exception {
        return lightColor(level, pos, 0);
    }

    private static int lightColor(ClientLevel level, BlockPos pos, int plotLight) throws Exception {
        Method hook = LevelRendererPlotSkyLightMixin.class.getDeclaredMethod("mic$foreignSkylight",
                int.class, BlockAndTintGetter.class, BlockState.class, BlockPos.class);
        hook.setAccessible(true);
        return (int) hook.invoke(null, plotLight, level, level.getBlockState(pos), pos);
    }
}
