// Stand-in for Immersive Portals' Portal entity (the mod is not rebuilt): only the members CyneRa calls.
package qouteall.imm_ptl.core.portal;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;
import qouteall.q_misc_util.my_util.DQuaternion;

public class Portal extends Entity {
    public static final EntityType<Portal> ENTITY_TYPE = new EntityType<>(Portal::new);
    /** The server tick of each entity's last teleport: one a tick. */
    private static final Map<Entity, Integer> LAST_TELEPORT_TICK = new WeakHashMap<>();

    private Vec3 axisW = new Vec3(1.0, 0.0, 0.0);
    private Vec3 axisH = new Vec3(0.0, 1.0, 0.0);
    private double width;
    private double height;
    private ResourceKey<Level> destDim;
    private Vec3 destPos = Vec3.ZERO;
    private DQuaternion rotation;
    private double scaling = 1.0;
    /**
     * There is no setter in this stub, so this stays true; Immersive Portals lets a portal be made
     * non-teleportable.
     */
    private boolean teleportable = true;
    /**
     * Nothing in this stub sets this, so getTeleportChangesGravity always returns false; Immersive
     * Portals lets a portal turn an entity's gravity on crossing.
     */
    private boolean teleportChangesGravity;
    /**
     * Nothing in this stub reads this id; Immersive Portals uses it to limit the portal to that
     * one player.
     */
    public UUID specificPlayerId;
    private boolean reloadAndSyncNextTick;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
        if (level != null) {
            destDim = level.dimension();
        }
    }

    public Vec3 getOriginPos() {
        return position();
    }

    public void setOriginPos(Vec3 origin) {
        setPos(origin);
    }

    public Vec3 getAxisW() {
        return axisW;
    }

    public Vec3 getAxisH() {
        return axisH;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public Vec3 getNormal() {
        return axisW.cross(axisH).normalize();
    }

    public void setOrientation(Vec3 axisW, Vec3 axisH) {
        this.axisW = axisW.normalize();
        this.axisH = axisH.normalize();
    }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        setOrientation(axisW, axisH);
        this.width = width;
        this.height = height;
    }

    public ResourceKey<Level> getDestDim() {
        return destDim;
    }

    public void setDestinationDimension(ResourceKey<Level> dim) {
        this.destDim = dim;
    }

    public Vec3 getDestPos() {
        return destPos;
    }

    public void setDestination(Vec3 destPos) {
        this.destPos = destPos;
    }

    /** The rotation applied on crossing; identity when none is set. */
    public DQuaternion getRotationD() {
        return rotation != null ? rotation : new DQuaternion(0.0, 0.0, 0.0, 1.0);
    }

    public void setRotationTransformationD(DQuaternion rotation) {
        this.rotation = rotation;
    }

    public double getScaling() {
        return scaling;
    }

    public boolean hasScaling() {
        return scaling != 1.0;
    }

    public boolean getTeleportable() {
        return teleportable;
    }

    public boolean getTeleportChangesGravity() {
        return teleportChangesGravity;
    }

    public void reloadAndSyncToClientNextTick() {
        // In this stub this only sets a flag that nothing reads, so no data reaches clients;
        // Immersive Portals reloads the portal and re-sends it to clients on its next tick.
        reloadAndSyncNextTick = true;
    }

    public boolean isPortalValid() {
        return !isRemoved() && destDim != null && destPos != null && axisW != null && axisH != null
                && width > 0 && height > 0;
    }

    public Level getDestinationWorld() {
        Level level = level();
        if (destDim == null || level == null) {
            return null;
        }
        if (level.isClientSide()) {
            return ClientWorldLoader.getWorld(destDim);
        }
        return level instanceof ServerLevel server ? server.getServer().getLevel(destDim) : null;
    }

    private Quaterniond rotationJoml() {
        DQuaternion r = getRotationD();
        return new Quaterniond(r.getX(), r.getY(), r.getZ(), r.getW());
    }

    public Vec3 transformLocalVecNonScale(Vec3 v) {
        Vector3d out = rotationJoml().transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(out.x, out.y, out.z);
    }

    public Vec3 transformLocalVec(Vec3 v) {
        return transformLocalVecNonScale(v).scale(scaling);
    }

    private Vec3 inverseTransformLocalVec(Vec3 v) {
        Vector3d out = rotationJoml().conjugate().transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(out.x, out.y, out.z).scale(1.0 / scaling);
    }

    public Vec3 transformPoint(Vec3 pos) {
        return destPos.add(transformLocalVec(pos.subtract(getOriginPos())));
    }

    public Vec3 inverseTransformPoint(Vec3 pos) {
        return getOriginPos().add(inverseTransformLocalVec(pos.subtract(destPos)));
    }

    /** Direction pointing away from the destination side of the portal. */
    public Vec3 getContentDirection() {
        return transformLocalVecNonScale(getNormal().scale(-1.0));
    }

    public double getDistanceToPlane(Vec3 pos) {
        return pos.subtract(getOriginPos()).dot(getNormal());
    }

    public boolean isInFrontOfPortal(Vec3 pos) {
        return getDistanceToPlane(pos) > 0;
    }

    public double getDistanceToNearestPointInPortal(Vec3 pos) {
        Vec3 offset = pos.subtract(getOriginPos());
        double w = Math.max(-width / 2, Math.min(width / 2, offset.dot(axisW)));
        double h = Math.max(-height / 2, Math.min(height / 2, offset.dot(axisH)));
        return getOriginPos().add(axisW.scale(w)).add(axisH.scale(h)).distanceTo(pos);
    }

    /** Where the segment from..to crosses the portal rectangle from its front (a face is one-way), or null. */
    public Vec3 rayTrace(Vec3 from, Vec3 to) {
        double a = getDistanceToPlane(from);
        double b = getDistanceToPlane(to);
        if (a <= 0 || b > 0) {
            return null;
        }
        double t = a / (a - b);
        Vec3 hit = from.add(to.subtract(from).scale(t));
        Vec3 offset = hit.subtract(getOriginPos());
        if (Math.abs(offset.dot(axisW)) > width / 2 || Math.abs(offset.dot(axisH)) > height / 2) {
            return null;
        }
        return hit;
    }

    /**
     * Immersive Portals' teleportation: an entity whose eye crossed this portal's opening from its
     * front during the tick is moved through it (into the destination level for another dimension),
     * once a server tick at most.
     */
    @Override
    public void tick() {
        if (level().isClientSide() || !isPortalValid() || !teleportable || getDestinationWorld() == null) {
            return;
        }
        MinecraftServer server = ((ServerLevel) level()).getServer();
        int tick = server.getTickCount();
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(8.0), e -> !(e instanceof Portal))) {
            Vec3 lastEye = McHelper.getLastTickEyePos(entity);
            Vec3 eye = McHelper.getEyePos(entity);
            if (rayTrace(lastEye, eye) == null || LAST_TELEPORT_TICK.getOrDefault(entity, -1) == tick) {
                continue;
            }
            LAST_TELEPORT_TICK.put(entity, tick);
            entity.setDeltaMovement(transformLocalVec(entity.getDeltaMovement()));
            if (destDim == level().dimension()) {
                McHelper.setEyePos(entity, transformPoint(eye), transformPoint(lastEye));
            } else if (entity instanceof ServerPlayer player) {
                ServerTeleportationManager.of(server).teleportPlayer(player, destDim, transformPoint(eye));
            } else {
                ServerTeleportationManager.of(server).changeEntityDimension(entity, destDim, transformPoint(eye), false);
            }
        }
    }

    /** Whether b is the other face of a (same place and destination, opposite facing). */
    public static boolean isFlippedPortal(Portal a, Portal b) {
        if (a == b || a.level() != b.level() || a.getDestDim() != b.getDestDim()) {
            return false;
        }
        return a.getOriginPos().distanceToSqr(b.getOriginPos()) < 1.0E-4
                && a.getDestPos().distanceToSqr(b.getDestPos()) < 1.0E-4
                && a.getNormal().dot(b.getNormal()) < -0.999;
    }

    @Override
    public AABB getBoundingBox() {
        Vec3 o = getOriginPos();
        Vec3 w = axisW.scale(width / 2);
        Vec3 h = axisH.scale(height / 2);
        Vec3 c1 = o.add(w).add(h);
        Vec3 c2 = o.subtract(w).subtract(h);
        Vec3 c3 = o.add(w).subtract(h);
        Vec3 c4 = o.subtract(w).add(h);
        return new AABB(
                Math.min(Math.min(c1.x, c2.x), Math.min(c3.x, c4.x)),
                Math.min(Math.min(c1.y, c2.y), Math.min(c3.y, c4.y)),
                Math.min(Math.min(c1.z, c2.z), Math.min(c3.z, c4.z)),
                Math.max(Math.max(c1.x, c2.x), Math.max(c3.x, c4.x)),
                Math.max(Math.max(c1.y, c2.y), Math.max(c3.y, c4.y)),
                Math.max(Math.max(c1.z, c2.z), Math.max(c3.z, c4.z)));
    }

    /**
     * Only the axes, destination point, size and scale are written here, so after a reload destDim
     * is the portal's own dimension, rotation is identity and teleportable is true; Immersive
     * Portals also saves the destination dimension, rotation, teleportable flag and specific
     * player.
     */
    protected void addAdditionalSaveData(CompoundTag tag) {
        putVec(tag, "axisW", axisW);
        putVec(tag, "axisH", axisH);
        putVec(tag, "dest", destPos);
        tag.putDouble("width", width);
        tag.putDouble("height", height);
        tag.putDouble("scale", scaling);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        axisW = getVec(tag, "axisW");
        axisH = getVec(tag, "axisH");
        destPos = getVec(tag, "dest");
        width = tag.getDouble("width");
        height = tag.getDouble("height");
        scaling = tag.contains("scale") ? tag.getDouble("scale") : 1.0;
    }

    private static void putVec(CompoundTag tag, String key, Vec3 v) {
        tag.putDouble(key + "X", v.x);
        tag.putDouble(key + "Y", v.y);
        tag.putDouble(key + "Z", v.z);
    }

    private static Vec3 getVec(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "X"), tag.getDouble(key + "Y"), tag.getDouble(key + "Z"));
    }
}
