/*
 * Widens each client render section's hasAllNeighbors result: a vanilla pass is kept, and a
 * failing section still passes when its chunk column lies in Sable's plot grid for the current
 * client level.
 */
package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.ryanhcode.sable.companion.SableCompanion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Plot grid cells have no vanilla neighbors, so the neighbor gate never lets their chunk sections
 * compile. Sections inside Sable's plot grid skip the gate.
 */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class PlotSectionNeighborGateMixin {

    @ModifyReturnValue(method = "hasAllNeighbors", at = @At("RETURN"))
    private boolean mic$plotSectionsNeedNoNeighbors(boolean original) {
        // Sections vanilla already accepts are returned untouched, so only sections the gate would
        // block reach the plot-grid check.
        if (original) return true;
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level loaded there is nothing to check against, so the vanilla false
        // stands.
        if (level == null) return false;
        BlockPos origin = ((SectionRenderDispatcher.RenderSection) (Object) this).getOrigin();
        // blockToSectionCoord shifts right by four, so an origin x of 32 maps to column 2 and -16
        // to -1; only the column counts, the y of the section is ignored.
        return SableCompanion.INSTANCE.isInPlotGrid(level,
                new ChunkPos(
                        SectionPos.blockToSectionCoord(origin.getX()),
                        SectionPos.blockToSectionCoord(origin.getZ())));
    }
}
