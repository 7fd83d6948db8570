/*
 * Holds client chunk packets whose Sable plot is not yet known on the client, applies them on
 * later ticks, and then marks the owning hull's render sections dirty. holdUntilPlotExists copies
 * the packet bytes into the shared HELD queue. Each entry gets a deadline counted in calls to
 * tickHeldChunks, which serves as the tick clock. tickHeldChunks retries each entry until its
 * container and plot exist or the deadline passes. Once a chunk is written into the container,
 * onPlotChunkApplied re-dirties every render section of the sub-level that owns the plot, so the
 * new blocks get rebuilt.
 */
package dev.cynera.immersive_portals_sable.render;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public final class PlotChunkArrival {

    private PlotChunkArrival() {}

    /**
     * Retry window counted in tickHeldChunks calls, not wall time. An entry queued when heldTicks
     * is 40 gets deadline 140 and is dropped on the call that raises heldTicks to 140.
     */
    private static final int HOLD_ATTEMPT_TICKS = 100;
    /**
     * One deferred chunk packet: the target level and position, a private byte copy that this
     * class must release, the tag and consumer for replaceWithPacketData, and the heldTicks value
     * at which it is given up.
     */
    private record HeldChunk(ClientLevel level, ChunkPos pos, FriendlyByteBuf copy,
            CompoundTag tag, Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer,
            int deadline) {}

    /**
     * Thread-safe queue shared by holdUntilPlotExists and tickHeldChunks; heldTicks is a plain
     * counter advanced only by tickHeldChunks.
     */
    private static final ConcurrentLinkedQueue<HeldChunk> HELD = new ConcurrentLinkedQueue<>();
    private static int heldTicks = 0;

    public static void holdUntilPlotExists(final ClientLevel level, final ChunkPos pos,
            final FriendlyByteBuf buffer, final CompoundTag tag,
            final Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> consumer) {
        // buffer.copy() duplicates the readable bytes, so the caller may keep reading or release
        // its own buffer. The copy is only stored here, so its reader index stays at the start of
        // the chunk data.
        HELD.add(new HeldChunk(level, pos, new FriendlyByteBuf(buffer.copy()), tag, consumer,
                heldTicks + HOLD_ATTEMPT_TICKS));
    }

    public static void tickHeldChunks() {
        // Advanced on every call, even with an empty queue, since it is also the base for new
        // deadlines.
        heldTicks++;
        if (HELD.isEmpty()) {
            return;
        }
        // Only the entries present at the start are visited; re-queued ones wait for the next tick.
        final int size = HELD.size();
        for (int i = 0; i < size; i++) {
            final HeldChunk held = HELD.poll();
            if (held == null) {
                break;
            }
            try {
                // With no client level there is nothing to apply into, so the entry is dropped and
                // its buffer freed without waiting for the deadline.
                if (Minecraft.getInstance().level == null) {
                    held.copy().release();
                    continue;
                }
                // No client container for this level yet: the entry goes back to the tail and is
                // tried again next tick until its deadline.
                if (!(SubLevelContainer.getContainer(held.level())
                        instanceof final ClientSubLevelContainer container)) {
                    if (heldTicks >= held.deadline()) {
                        held.copy().release();
                        ImmersivePortalsSablePatch.LOGGER.warn(
                                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] held plot chunk "
                                        + "[{}, {}] gave up waiting for the container ({} ticks).",
                                held.pos().x, held.pos().z, HOLD_ATTEMPT_TICKS);
                    } else {
                        HELD.add(held);
                    }
                    continue;
                }
                // The container exists but has no plot for this chunk yet; the same
                // retry-until-deadline rule applies.
                if (container.getPlot(held.pos()) == null) {
                    if (heldTicks >= held.deadline()) {
                        held.copy().release();
                        ImmersivePortalsSablePatch.LOGGER.warn(
                                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] held plot chunk "
                                        + "[{}, {}] gave up waiting for its plot ({} ticks) - the blocks arrive with the "
                                        + "next re-sync.", held.pos().x, held.pos().z, HOLD_ATTEMPT_TICKS);
                    } else {
                        HELD.add(held);
                    }
                    continue;
                }
                var chunk = container.getChunk(held.pos());
                // A missing chunk, or one returned for a different position, is replaced by a
                // fresh LevelChunk filled from the packet and registered with newPopulatedChunk.
                // Otherwise the existing chunk is overwritten in place.
                if (chunk == null || !chunk.getPos().equals(held.pos())) {
                    chunk = new LevelChunk(held.level(), held.pos());
                    chunk.replaceWithPacketData(held.copy(), held.tag(), held.consumer());
                    container.newPopulatedChunk(held.pos(), chunk);
                } else {
                    chunk.replaceWithPacketData(held.copy(), held.tag(), held.consumer());
                }
                // The level is notified first, then the hull's render sections are re-dirtied so
                // the new blocks are meshed.
                held.level().onChunkLoaded(held.pos());
                onPlotChunkApplied(held.level(), held.pos().x, held.pos().z);
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] held plot "
                        + "chunk [{}, {}] applied once its plot arrived.", held.pos().x, held.pos().z);
                held.copy().release();
            } catch (final Throwable t) {
                held.copy().release();
                ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] held plot chunk "
                        + "[{}, {}] failed to apply - dropped; the plot re-syncs.", held.pos().x, held.pos().z, t);
            }
        }
    }

    /**
     * Marks every render section of the sub-level owning the plot at pos dirty. It returns quietly
     * if there is no client container, the chunk is out of bounds or has no plot, the sub-level is
     * missing or removed, or it does not render with VanillaChunkedSubLevelRenderData. All
     * exceptions are swallowed.
     */
    public static void markHullSectionsDirty(final ClientLevel level, final BlockPos pos) {
        try {
            if (!(SubLevelContainer.getContainer(level) instanceof final ClientSubLevelContainer container)) {
                return;
            }
            final ChunkPos chunkPos = new ChunkPos(pos);
            if (!container.inBounds(chunkPos) || !(container.getPlot(chunkPos) instanceof final ClientLevelPlot plot)) {
                return;
            }
            final ClientSubLevel subLevel = plot.getSubLevel();
            if (subLevel == null || subLevel.isRemoved()
                    || !(subLevel.getRenderData() instanceof final VanillaChunkedSubLevelRenderData chunked)) {
                return;
            }
            for (final SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
                section.setDirty(false);
            }
        } catch (final Throwable ignored) {
        }
    }

    /**
     * Same lookup and dirtying as markHullSectionsDirty, but from chunk coordinates; it also
     * counts the sections and logs the hull id and dimension.
     */
    public static void onPlotChunkApplied(final ClientLevel level, final int chunkX, final int chunkZ) {
        try {
            if (!(SubLevelContainer.getContainer(level) instanceof final ClientSubLevelContainer container)) {
                return;
            }
            final ChunkPos pos = new ChunkPos(chunkX, chunkZ);
            if (!container.inBounds(pos) || !(container.getPlot(pos) instanceof final ClientLevelPlot plot)) {
                return;
            }
            final ClientSubLevel subLevel = plot.getSubLevel();
            if (subLevel == null || subLevel.isRemoved()
                    || !(subLevel.getRenderData() instanceof final VanillaChunkedSubLevelRenderData chunked)) {
                return;
            }
            int marked = 0;
            for (final SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
                section.setDirty(false);
                marked++;
            }
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] plot chunk [{}, {}] applied client-side "
                            + "for hull {} in {} - {} render section(s) re-dirtied.",
                    chunkX, chunkZ, subLevel.getUniqueId(), level.dimension().location(), marked);
        } catch (final Throwable ignored) {
        }
    }
}
