// Stand-in for Sable's SubLevelRenderDispatcher (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import java.util.List;

/** Draws client sub-levels. */
public interface SubLevelRenderDispatcher {
    /** Draws block entities of a sub-level. */
    interface BlockEntityRenderer {
        BlockEntityRenderDispatcher getBlockEntityRenderDispatcher();

        void renderBlockEntities(List<BlockEntity> blockEntities, PoseStack poseStack, float partialTick,
                                 double cameraX, double cameraY, double cameraZ);
    }
}
