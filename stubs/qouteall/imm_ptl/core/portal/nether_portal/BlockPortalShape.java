// Stand-in for Immersive Portals' BlockPortalShape (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal.nether_portal;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.portal.Portal;

public class BlockPortalShape {
    public final Set<BlockPos> area;
    public final Direction.Axis axis;
    public final BlockPos anchor;
    /** Block-aligned box around the opening (block corners, max exclusive). */
    public final AABB innerAreaBox;
    public final Set<BlockPos> frameAreaWithCorner = new HashSet<>();
    public final BlockPos firstFramePos;

    public BlockPortalShape(Set<BlockPos> area, Direction.Axis axis) {
        this.area = area;
        this.axis = axis;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : area) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        if (area.isEmpty()) {
            anchor = null;
            innerAreaBox = null;
            firstFramePos = null;
            return;
        }
        anchor = new BlockPos(minX, minY, minZ);
        innerAreaBox = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        // The frame ring (with corners): every in-plane neighbour of the opening outside it.
        for (BlockPos p : area) {
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    BlockPos n = switch (axis) {
                        case X -> new BlockPos(p.getX(), p.getY() + a, p.getZ() + b);
                        case Y -> new BlockPos(p.getX() + a, p.getY(), p.getZ() + b);
                        case Z -> new BlockPos(p.getX() + a, p.getY() + b, p.getZ());
                    };
                    if (!area.contains(n)) {
                        frameAreaWithCorner.add(n);
                    }
                }
            }
        }
        firstFramePos = frameAreaWithCorner.iterator().next();
    }

    /** Puts the portal on the opening, facing along {@code axis} in {@code direction}. */
    public void initPortalPosAxisShape(Portal portal, Direction.AxisDirection direction) {
        double sign = direction == Direction.AxisDirection.POSITIVE ? 1.0 : -1.0;
        AABB box = innerAreaBox;
        Vec3 axisW;
        Vec3 axisH;
        double width;
        double height;
        switch (axis) {
            case X -> {
                axisW = new Vec3(0.0, 0.0, -sign);
                axisH = new Vec3(0.0, 1.0, 0.0);
                width = box.maxZ - box.minZ;
                height = box.maxY - box.minY;
            }
            case Y -> {
                axisW = new Vec3(1.0, 0.0, 0.0);
                axisH = new Vec3(0.0, 0.0, -sign);
                width = box.maxX - box.minX;
                height = box.maxZ - box.minZ;
            }
            default -> {
                axisW = new Vec3(sign, 0.0, 0.0);
                axisH = new Vec3(0.0, 1.0, 0.0);
                width = box.maxX - box.minX;
                height = box.maxY - box.minY;
            }
        }
        portal.setOriginPos(new Vec3((box.minX + box.maxX) / 2, (box.minY + box.maxY) / 2, (box.minZ + box.maxZ) / 2));
        portal.setOrientationAndSize(axisW, axisH, width, height);
    }
}
