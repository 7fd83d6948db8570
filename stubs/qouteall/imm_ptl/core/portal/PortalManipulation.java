// Stand-in for Immersive Portals' PortalManipulation (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.McHelper;

public class PortalManipulation {
    /**
     * Adds the flipped face, the reverse portal and the reverse's flipped face of {@code portal},
     * each spawned in its world and handed to {@code addingInformer}.
     */
    public static <T extends Portal> void completeBiWayBiFacedPortal(Portal portal, Consumer<Portal> removalInformer,
                                                                    Consumer<Portal> addingInformer, EntityType<T> entityType) {
        // The removalInformer argument is never used here. In Immersive Portals, this method first
        // removes existing portals that overlap the new faces and reports each one to
        // removalInformer. This stub removes nothing, so an overlapping portal already in the
        // world stays and is never reported.
        Level level = portal.level();
        Level destWorld = portal.getDestinationWorld();
        T flipped = entityType.create(level);
        copyFace(portal, flipped, portal.getOriginPos(), portal.getAxisW().scale(-1.0), portal.getAxisH(),
                portal.getWidth(), portal.getHeight(), portal.getDestDim(), portal.getDestPos(), portal.getRotationD());
        addTo(level, flipped, addingInformer);
        if (destWorld == null) {
            return;
        }
        Vec3 w = portal.transformLocalVecNonScale(portal.getAxisW());
        Vec3 h = portal.transformLocalVecNonScale(portal.getAxisH());
        double scale = portal.getScaling();
        T reverse = entityType.create(destWorld);
        copyFace(portal, reverse, portal.getDestPos(), w.scale(-1.0), h, portal.getWidth() * scale,
                portal.getHeight() * scale, level.dimension(), portal.getOriginPos(), portal.getRotationD().getConjugated());
        T reverseFlipped = entityType.create(destWorld);
        copyFace(portal, reverseFlipped, portal.getDestPos(), w, h, portal.getWidth() * scale,
                portal.getHeight() * scale, level.dimension(), portal.getOriginPos(), portal.getRotationD().getConjugated());
        addTo(destWorld, reverse, addingInformer);
        addTo(destWorld, reverseFlipped, addingInformer);
    }

    private static void copyFace(Portal from, Portal to, Vec3 origin, Vec3 axisW, Vec3 axisH, double width, double height,
                                 net.minecraft.resources.ResourceKey<Level> destDim, Vec3 destPos,
                                 qouteall.q_misc_util.my_util.DQuaternion rotation) {
        if (to == null) {
            return;
        }
        to.setOriginPos(origin);
        to.setOrientationAndSize(axisW, axisH, width, height);
        to.setDestinationDimension(destDim);
        to.setDestination(destPos);
        to.setRotationTransformationD(rotation);
    }

    private static void addTo(Level level, Portal portal, Consumer<Portal> addingInformer) {
        if (portal != null) {
            level.addFreshEntity(portal);
            addingInformer.accept(portal);
        }
    }

    /** The portal in the destination world that leads straight back through {@code portal}, or null. */
    public static Portal findReversePortal(Portal portal) {
        Level destWorld = portal.getDestinationWorld();
        if (destWorld == null) {
            return null;
        }
        Vec3 dest = portal.getDestPos();
        Vec3 expectedNormal = portal.transformLocalVecNonScale(portal.getNormal()).scale(-1.0);
        List<Portal> candidates = McHelper.findEntitiesByBox(Portal.class, destWorld,
                new AABB(dest.x, dest.y, dest.z, dest.x, dest.y, dest.z).inflate(0.5), 32.0,
                p -> p.getDestDim() == portal.level().dimension()
                        && p.getOriginPos().distanceToSqr(dest) < 1.0E-2
                        && p.getDestPos().distanceToSqr(portal.getOriginPos()) < 1.0E-2
                        && p.getNormal().dot(expectedNormal) > 0.999);
        return candidates.isEmpty() ? null : candidates.get(0);
    }
}
