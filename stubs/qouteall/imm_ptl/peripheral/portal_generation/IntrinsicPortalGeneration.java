// Stand-in for Immersive Portals' IntrinsicPortalGeneration (the mod is not rebuilt): only the members CyneRa calls; a fire lit in an obsidian frame links it with a frame in the other dimension.
package qouteall.imm_ptl.peripheral.portal_generation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import qouteall.imm_ptl.core.portal.custom_portal_gen.PortalGenInfo;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;
import qouteall.imm_ptl.core.portal.nether_portal.NetherPortalEntity;

public class IntrinsicPortalGeneration {
    /** Widest and tallest opening a frame may hold, as for nether portals. */
    private static final int MAX_SIZE = 23;

    /**
     * Finds the obsidian frame whose opening holds {@code firePos} (in a vertical plane, axis X or
     * Z), builds the same frame at the mapped spot of the other dimension (Nether coordinates one
     * eighth of the overworld's) and links the two with a nether portal. Whether it lit.
     */
    public static boolean onFireLitOnObsidian(ServerLevel level, BlockPos firePos, Entity lighter) {
        boolean toNether = level.dimension() == Level.OVERWORLD;
        if (!toNether && level.dimension() != Level.NETHER) {
            return false;
        }
        ResourceKey<Level> destDim = toNether ? Level.NETHER : Level.OVERWORLD;
        ServerLevel destLevel = level.getServer().getLevel(destDim);
        if (destLevel == null) {
            return false;
        }
        BlockPortalShape fromShape = findOpening(level, firePos, Direction.Axis.X);
        if (fromShape == null) {
            fromShape = findOpening(level, firePos, Direction.Axis.Z);
        }
        if (fromShape == null) {
            return false;
        }
        BlockPortalShape toShape = mappedShape(fromShape, destLevel, toNether);
        buildFrame(destLevel, toShape);
        PortalGenInfo info = new PortalGenInfo(level.dimension(), destDim, fromShape, toShape);
        BreakablePortalEntity[] cluster = info.generateBiWayBiFacedPortal(NetherPortalEntity.ENTITY_TYPE);
        if (cluster.length == 0) {
            return false;
        }
        info.generatePlaceholderBlocks();
        return true;
    }

    /**
     * The opening around {@code start} in the plane across {@code axis}: the connected air cells
     * (the stand-in has no fire block), each in-plane neighbour outside them obsidian; null when it
     * leaks into other blocks or grows past {@link #MAX_SIZE} either way.
     */
    private static BlockPortalShape findOpening(ServerLevel level, BlockPos start, Direction.Axis axis) {
        if (!level.getBlockState(start).isAir()) {
            return null;
        }
        Set<BlockPos> area = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        area.add(start);
        queue.add(start);
        int minW = across(start, axis), maxW = minW, minH = start.getY(), maxH = minH;
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            BlockPos[] neighbours = axis == Direction.Axis.X
                    ? new BlockPos[] {p.offset(0, 0, 1), p.offset(0, 0, -1), p.above(), p.below()}
                    : new BlockPos[] {p.offset(1, 0, 0), p.offset(-1, 0, 0), p.above(), p.below()};
            for (BlockPos n : neighbours) {
                if (area.contains(n)) {
                    continue;
                }
                BlockState state = level.getBlockState(n);
                if (state.is(Blocks.OBSIDIAN)) {
                    continue;
                }
                if (!state.isAir()) {
                    return null;
                }
                minW = Math.min(minW, across(n, axis));
                maxW = Math.max(maxW, across(n, axis));
                minH = Math.min(minH, n.getY());
                maxH = Math.max(maxH, n.getY());
                if (maxW - minW + 1 > MAX_SIZE || maxH - minH + 1 > MAX_SIZE) {
                    return null;
                }
                area.add(n);
                queue.add(n);
            }
        }
        return new BlockPortalShape(area, axis);
    }

    /** The horizontal coordinate along the plane across {@code axis}. */
    private static int across(BlockPos pos, Direction.Axis axis) {
        return axis == Direction.Axis.X ? pos.getZ() : pos.getX();
    }

    /** The same opening moved to the other dimension: x and z divided (or multiplied) by 8, y kept within its height. */
    private static BlockPortalShape mappedShape(BlockPortalShape shape, ServerLevel destLevel, boolean toNether) {
        BlockPos anchor = shape.anchor;
        int height = (int) shape.innerAreaBox.getYsize();
        int minY = destLevel.getMinBuildHeight() + 1;
        int maxY = destLevel.getMinBuildHeight() + destLevel.getHeight() - height - 1;
        BlockPos mapped = new BlockPos(
                toNether ? Math.floorDiv(anchor.getX(), 8) : anchor.getX() * 8,
                Math.max(minY, Math.min(maxY, anchor.getY())),
                toNether ? Math.floorDiv(anchor.getZ(), 8) : anchor.getZ() * 8);
        int dx = mapped.getX() - anchor.getX();
        int dy = mapped.getY() - anchor.getY();
        int dz = mapped.getZ() - anchor.getZ();
        Set<BlockPos> area = new HashSet<>();
        for (BlockPos pos : shape.area) {
            area.add(pos.offset(dx, dy, dz));
        }
        return new BlockPortalShape(area, shape.axis);
    }

    /** Obsidian where the frame lacks it and a clear opening. */
    private static void buildFrame(ServerLevel level, BlockPortalShape shape) {
        for (BlockPos pos : shape.frameAreaWithCorner) {
            if (!level.getBlockState(pos).is(Blocks.OBSIDIAN)) {
                level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3);
            }
        }
        for (BlockPos pos : shape.area) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
