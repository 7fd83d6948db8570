package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Plot-slot relocation for the cross-dimension transfer: when a sub-level's grid slot is
 * already taken, the incoming sub-level is re-homed into a free slot instead of being refused.
 *
 * <p>The relocation shifts the {@code plot_x}/{@code plot_z} slot, the block-entity /
 * block-tick / fluid-tick positions and the {@code rotation_point} by one common block delta.
 */
final class SubLevelSlotRelocation {

    private SubLevelSlotRelocation() {
    }

    /** A target plot slot plus the world-space block delta the content shifts by. */
    record Slot(int x, int z, int blockDeltaX, int blockDeltaZ) {

        /** Whether this slot differs from the source slot, i.e. content actually moves. */
        boolean isRelocation() {
            return blockDeltaX != 0 || blockDeltaZ != 0;
        }
    }

    /**
     * Chooses a target slot in {@code destination} for the sub-level whose plot tag this is.
     * Returns the source slot when it is still free, otherwise the first free slot scanning
     * from the far corner toward the origin, or {@code null} when every slot is occupied.
     */
    static Slot choose(ServerSubLevelContainer destination, CompoundTag plotTag) {
        int sourceX = plotTag.getInt("plot_x");
        int sourceZ = plotTag.getInt("plot_z");
        if (isFree(destination, sourceX, sourceZ)) {
            return new Slot(sourceX, sourceZ, 0, 0);
        }
        int side = destination.getIndex(0, 1);
        int slotPitchBlocks = 16 << plotTag.getInt("log_size");
        for (int z = side - 1; z >= 0; z--) {
            for (int x = side - 1; x >= 0; x--) {
                if (isFree(destination, x, z)) {
                    return new Slot(x, z,
                            (x - sourceX) * slotPitchBlocks,
                            (z - sourceZ) * slotPitchBlocks);
                }
            }
        }
        return null;
    }

    private static boolean isFree(ServerSubLevelContainer container, int x, int z) {
        return !container.getOccupancy().get(container.getIndex(x, z))
                && container.getSubLevel(x, z) == null;
    }

    /**
     * The cross-dimension pick. Keeps the source slot when it is free in every dimension
     * other than {@code source}; otherwise picks a slot free in every dimension, falling
     * back to a destination-only pick.
     */
    static Slot chooseCollisionFree(MinecraftServer server, ServerSubLevelContainer source,
                                    ServerSubLevelContainer destination, CompoundTag plotTag) {
        int sourceX = plotTag.getInt("plot_x");
        int sourceZ = plotTag.getInt("plot_z");
        if (isFreeInAllExcept(server, source, sourceX, sourceZ)) {
            StringBuilder verdictPerContainer = new StringBuilder();
            for (ServerLevel level : server.getAllLevels()) {
                if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container) {
                    verdictPerContainer.append(level.dimension().location()).append('=');
                    verdictPerContainer.append(container == source ? "source"
                            : container.getOccupancy().get(container.getIndex(sourceX, sourceZ)) ? "occupancy-bit"
                            : container.getSubLevel(sourceX, sourceZ) != null ? "live" : "free");
                    verdictPerContainer.append(' ');
                }
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] transfer slot check: "
                            + "keeping slot ({}, {}) - {}.",
                    sourceX, sourceZ, verdictPerContainer);
            return new Slot(sourceX, sourceZ, 0, 0);
        }
        // Collision: re-home to a slot that is free in EVERY dimension.
        Slot globallyFree = chooseGloballyFree(server, plotTag);
        if (globallyFree != null) {
            return globallyFree;
        }
        // Nowhere global is free - fall back to the destination-only pick.
        return choose(destination, plotTag);
    }

    private static boolean isFreeInAllExcept(MinecraftServer server, ServerSubLevelContainer except,
                                             int x, int z) {
        for (ServerLevel level : server.getAllLevels()) {
            if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) {
                continue;
            }
            if (container == except) {
                // The excluded container is never treated as the collision.
                continue;
            }
            // Both the occupancy bit and a live sub-level count as taken.
            if (!isFree(container, x, z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first slot, other than the source slot, that is free in every dimension, scanning
     * the area common to every dimension's allocation from the far corner toward the origin
     * like {@link #choose}. The shift uses the plot tag's {@code log_size}. Returns
     * {@code null} when every shared slot is occupied somewhere.
     */
    static Slot chooseGloballyFree(MinecraftServer server, CompoundTag plotTag) {
        int sourceX = plotTag.getInt("plot_x");
        int sourceZ = plotTag.getInt("plot_z");
        List<ServerSubLevelContainer> containers = new ArrayList<>();
        int side = Integer.MAX_VALUE;
        for (ServerLevel level : server.getAllLevels()) {
            if (SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container) {
                containers.add(container);
                side = Math.min(side, container.getIndex(0, 1));
            }
        }
        if (containers.isEmpty()) {
            return null;
        }
        int slotPitchBlocks = 16 << plotTag.getInt("log_size");
        for (int z = side - 1; z >= 0; z--) {
            for (int x = side - 1; x >= 0; x--) {
                if (x == sourceX && z == sourceZ) {
                    continue;
                }
                boolean free = true;
                for (ServerSubLevelContainer container : containers) {
                    if (!isFree(container, x, z)) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    return new Slot(x, z,
                            (x - sourceX) * slotPitchBlocks,
                            (z - sourceZ) * slotPitchBlocks);
                }
            }
        }
        return null;
    }

    /**
     * Shifts a transfer record in place: updates {@code plot_x}/{@code plot_z}, shifts the
     * block-entity / block-tick / fluid-tick positions of every chunk and the
     * {@code rotation_point} by the block delta. {@code position} is left untouched.
     */
    static void apply(CompoundTag fullTag, Slot slot) {
        CompoundTag plotTag = fullTag.getCompound("plot");
        plotTag.putInt("plot_x", slot.x());
        plotTag.putInt("plot_z", slot.z());
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String chunkKey : chunks.getAllKeys()) {
            CompoundTag chunkTag = chunks.getCompound(chunkKey);
            shiftPositions(chunkTag.getList("block_entities", Tag.TAG_COMPOUND), slot);
            shiftPositions(chunkTag.getList("block_ticks", Tag.TAG_COMPOUND), slot);
            shiftPositions(chunkTag.getList("fluid_ticks", Tag.TAG_COMPOUND), slot);
        }
        CompoundTag rotationPoint = fullTag.getCompound("pose").getCompound("rotation_point");
        rotationPoint.putDouble("x", rotationPoint.getDouble("x") + slot.blockDeltaX());
        rotationPoint.putDouble("z", rotationPoint.getDouble("z") + slot.blockDeltaZ());
    }

    private static void shiftPositions(ListTag entries, Slot slot) {
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            entry.putInt("x", entry.getInt("x") + slot.blockDeltaX());
            entry.putInt("z", entry.getInt("z") + slot.blockDeltaZ());
        }
    }

    /** The operator-facing one-liner describing this pick. */
    static String describe(Slot slot, CompoundTag plotTagBeforeApply) {
        return "slot (" + plotTagBeforeApply.getInt("plot_x") + ", " + plotTagBeforeApply.getInt("plot_z")
                + ") is unavailable in the destination - relocating to free slot (" + slot.x()
                + ", " + slot.z() + "), content shifted by (" + slot.blockDeltaX() + ", "
                + slot.blockDeltaZ() + ") blocks";
    }

    /** Logs a relocation of a cross-dimension transfer. */
    static void logRelocation(String vehicle, String message) {
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                + "cross-dimension transfer of {}: {}.", vehicle, message);
    }
}
