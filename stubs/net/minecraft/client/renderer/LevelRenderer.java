// Stand-in for Minecraft's LevelRenderer (the renderer is not rebuilt): its buffers and section
// dispatcher, and the packed light lookup (sky light << 20 | block light << 4). It also implements the
// mod's LevelRendererAccessor, which the mixin runtime adds in the game (none runs here).
package net.minecraft.client.renderer;

import dev.cynera.immersive_portals_sable.mixin.LevelRendererAccessor;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer implements LevelRendererAccessor {
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    @Override
    public RenderBuffers mic$getRenderBuffers() {
        return renderBuffers;
    }

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        return sky << 20 | block << 4;
    }
}
