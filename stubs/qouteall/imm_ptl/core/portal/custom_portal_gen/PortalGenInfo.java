// Stand-in for Immersive Portals' PortalGenInfo (the mod is not rebuilt): only the members CyneRa calls; it links two frame openings with the four-portal cluster and fills them with placeholder blocks.
package qouteall.imm_ptl.core.portal.custom_portal_gen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.imm_ptl.core.portal.PortalPlaceholderBlock;
import qouteall.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import qouteall.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

public class PortalGenInfo {
    public final ResourceKey<Level> from;
    public final ResourceKey<Level> to;
    public final BlockPortalShape fromShape;
    public final BlockPortalShape toShape;

    public PortalGenInfo(ResourceKey<Level> from, ResourceKey<Level> to, BlockPortalShape fromShape, BlockPortalShape toShape) {
        this.from = from;
        this.to = to;
        this.fromShape = fromShape;
        this.toShape = toShape;
    }

    /**
     * Spawns the portal from {@code fromShape} to {@code toShape} and its flipped face, reverse and
     * reverse's flipped face: each carries the shape of its own side, and each is linked to the
     * face that leads straight back through it. Empty when a level is missing.
     */
    public <T extends BreakablePortalEntity> BreakablePortalEntity[] generateBiWayBiFacedPortal(EntityType<T> entityType) {
        MinecraftServer server = MinecraftServer.current();
        ServerLevel fromWorld = server == null ? null : server.getLevel(from);
        ServerLevel toWorld = server == null ? null : server.getLevel(to);
        if (fromWorld == null || toWorld == null || fromShape.anchor == null || toShape.anchor == null) {
            return new BreakablePortalEntity[0];
        }
        // Every face gets its side's shape when made, before it joins its level.
        EntityType<T> shaped = new EntityType<>((type, level) -> {
            T portal = entityType.create(level);
            if (portal != null) {
                portal.blockPortalShape = level == fromWorld ? fromShape : toShape;
            }
            return portal;
        });
        T portal = shaped.create(fromWorld);
        if (portal == null) {
            return new BreakablePortalEntity[0];
        }
        fromShape.initPortalPosAxisShape(portal, Direction.AxisDirection.POSITIVE);
        portal.setDestinationDimension(to);
        // Same-axis shapes: no rotation is set, so the crossing keeps orientation (identity).
        portal.setDestination(toShape.innerAreaBox.getCenter());
        fromWorld.addFreshEntity(portal);

        List<BreakablePortalEntity> cluster = new ArrayList<>();
        cluster.add(portal);
        PortalManipulation.completeBiWayBiFacedPortal(portal, removed -> { },
                added -> cluster.add((BreakablePortalEntity) added), shaped);

        for (BreakablePortalEntity face : cluster) {
            Portal reverse = PortalManipulation.findReversePortal(face);
            face.reversePortalId = reverse != null ? reverse.getUUID() : null;
        }
        return cluster.toArray(new BreakablePortalEntity[0]);
    }

    /** Fills both openings with Immersive Portals' placeholder block. */
    public void generatePlaceholderBlocks() {
        MinecraftServer server = MinecraftServer.current();
        if (server == null) {
            return;
        }
        fill(server.getLevel(from), fromShape);
        fill(server.getLevel(to), toShape);
    }

    private static void fill(ServerLevel level, BlockPortalShape shape) {
        if (level == null) {
            return;
        }
        BlockState placeholder = PortalPlaceholderBlock.instance.defaultBlockState();
        for (BlockPos pos : shape.area) {
            level.setBlock(pos, placeholder, 3);
        }
    }
}
