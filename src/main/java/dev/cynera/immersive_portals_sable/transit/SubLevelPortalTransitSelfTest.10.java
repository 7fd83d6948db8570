/*
 * Runs a server-side check of a physics sub-level (the test hull) crossing a real portal into the
 * nether, plus diagnostics for when that run stalls. The hull is either pushed along +z at a fixed
 * speed or, with the cross-dimension hold on, parked once a straddled doorway plane passes near
 * its pivot. Once a copy of the hull lives in the nether, a tick-driven state machine places oak
 * planks on and beside its plot and asks the client helper for audits before and after, to judge
 * presence, drawability, light coverage, ambient light and whether the hull stayed in the nether.
 * All run state is held in static fields, so only one run can be in flight at a time. Every ending
 * path logs a verdict, removes the transferred sub-level if it still exists, clears the rig's
 * blocks and portals, then calls cleanup() and finish() in that order.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Holds no instances; every member is static and shares the state of the current run.
 */
public final class SubLevelPortalTransitSelfTest {

    /** When set, the hull is held half through the real portal once its pivot reaches a doorway plane. */
    private static final boolean CROSS_DIM_HOLD;
    /**
     * Latched true the first time the hold triggers, and never reset in the code shown, so the
     * hull stays parked even after the plane moves out of range.
     */
    private static boolean realNetherHolding;
    /**
     * Outcome of the real-nether leg; realNetherFail sets it to false.
     */
    private static boolean realNetherPassed;
    /**
     * World anchor of the rig: the scan audit derives the overworld frame position from it and
     * counts portals within 64 blocks of it.
     */
    private static Vec3 realNetherSite;
    /** Blocks placed by the real-nether rig, keyed by dimension so cleanup can clear each level. */
    private static final Map<ResourceKey<Level>, List<BlockPos>> realNetherPlacedBlocks;
    /**
     * Portals spawned for the rig; the scan audit reports each one's state, and
     * cleanupRealNetherRig discards them all and empties the list.
     */
    private static final List<Portal> realNetherCluster;
    /**
     * Verdict of the fake-side build, written by finishFakeSideBuild before teardown starts.
     */
    private static boolean fakeSideBuildPassed;
    /**
     * State of the build machine: 0 asks for the baseline audit, 1 places blocks, 2 waits and then
     * asks for the audit, 3 judges the result; any other value does nothing.
     */
    private static int realNetherBuildStep;
    /**
     * Countdown in calls before step 2 asks for an audit: 40 after placing, 25 after each retry.
     */
    private static int realNetherBuildWait;
    /**
     * Re-audits used so far; capped at 8, after which a failing result is final.
     */
    private static int realNetherBuildRetries;
    /**
     * Calls made to tickFakeSideBuild in this run; past 900 the build fails as timed out, whatever
     * step it is on.
     */
    private static int realNetherBuildTicks;
    /**
     * Id of the most recently requested client audit; steps 1 and 3 poll it until the client
     * returns a result.
     */
    private static long realNetherBuildAuditId;
    /**
     * Packed ambient light from the baseline audit: sky in bits 4 to 7 and block in bits 0 to 3,
     * with a negative value meaning unknown. For example 240 logs as s15/b0.
     */
    private static int realNetherAmbientBefore;
    /**
     * Comma-separated short positions the server refused to set; empty means every target was
     * placed.
     */
    private static String realNetherPlaceFailures;
    /**
     * Positions chosen in step 1; step 2 copies them into the audit request.
     */
    private static final List<BlockPos> realNetherBuildTargets;
    /**
     * The hull under test; several methods assume it is non-null and read its current level and
     * pose.
     */
    private static ServerSubLevel testSubLevel;

    /**
     * Advances the build one step per call and returns early while waiting on the client, so the
     * caller is expected to call it once per tick until it ends. A missing audit makes steps 1 and
     * 3 return without advancing, and the 900-call guard is the only exit if the client never
     * answers.
     */
    private static void tickFakeSideBuild(MinecraftServer server, ServerLevel nether,
                                          ServerSubLevelContainer netherContainer, ServerSubLevel transferred) {
        // Pre-increment, so the check counts this call too; the 901st call is the one that fails.
        if (++realNetherBuildTicks > 900) {
            finishFakeSideBuild(server, netherContainer, transferred, false,
                    "timed out at step " + realNetherBuildStep + " (client audit never settled)");
            return;
        }
        switch (realNetherBuildStep) {
            case 0 -> {
                // Baseline audit with no target blocks, to record the ambient light before building.
                realNetherBuildAuditId = SubLevelInteractionSelfTestClient
                        .requestHullBuildAudit(transferred.getUniqueId(), List.of());
                // Step 1 polls on the next call, and no blocks exist yet, so the ambient recorded
                // there is untouched by the build.
                realNetherBuildStep = 1;
            }
            case 1 -> {
                SubLevelInteractionSelfTestClient.BuildAudit audit =
                        SubLevelInteractionSelfTestClient.buildAuditOf(realNetherBuildAuditId);
                // Null means the client has not answered yet; the same step runs again on the next
                // call.
                if (audit == null) { return; }
                realNetherAmbientBefore = audit.publishedAmbient();
                // Targets: two deck blocks above the plot (near and far z), plus a strip
                // along the +x rim that runs past the next section column boundary.
                BoundingBox3ic bounds =
                        transferred.getPlot().getBoundingBox();
                realNetherBuildTargets.clear();
                // Near deck block: one inside the min x and z corner, one layer above the plot's
                // top.
                realNetherBuildTargets.add(new BlockPos(
                        bounds.minX() + 1, bounds.maxY() + 1, bounds.minZ() + 1));
                // Far deck block: same x and height, at the plot's max z.
                realNetherBuildTargets.add(new BlockPos(
                        bounds.minX() + 1, bounds.maxY() + 1, bounds.maxZ()));
                int stripY = bounds.maxY();
                int stripZ = bounds.minZ() + 3;
                // First x of the next 16-wide section column past the plot. For example maxX 37
                // gives (37 >> 4) + 1 = 3, and 3 << 4 = 48.
                int nextColumnEdge = ((bounds.maxX() >> 4) + 1) << 4;
                // Ends the strip one block into that column, but never more than 18 past the rim.
                // With maxX 37 this is min(49, 55) = 49, so the strip covers x 38 to 49: 12
                // blocks, plus the two deck blocks.
                int stripEnd = Math.min(nextColumnEdge + 1, bounds.maxX() + 18);
                // The strip sits at the plot's top y and just outside the +x face.
                for (int x = bounds.maxX() + 1; x <= stripEnd; x++) {
                    realNetherBuildTargets.add(new BlockPos(x, stripY, stripZ));
                }
                StringBuilder failures = new StringBuilder();
                for (BlockPos target : realNetherBuildTargets) {
                    // Flag 3 updates neighbours and sends the change to clients; a false return is
                    // recorded as a refusal rather than aborting, so the rest still get placed.
                    if (!nether.setBlock(target, Blocks.OAK_PLANKS.defaultBlockState(), 3)) {
                        // Adds the separator only after the first entry, giving "a, b, c".
                        failures.append(failures.isEmpty() ? "" : ", ").append(target.toShortString());
                    }
                }
                realNetherPlaceFailures = failures.toString();
                ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                                + "TRANSIT SELF-TEST: fake-side build - placed {} block(s) (deck near/far + rim strip"
                                + " to x {}, next column edge {}), ambient before s{}/b{}{}.",
                        realNetherBuildTargets.size(),
                        realNetherBuildTargets.getLast().getX(),
                        ((transferred.getPlot().getBoundingBox().maxX() >> 4) + 1) << 4,
                        realNetherAmbientBefore < 0 ? "?" : (realNetherAmbientBefore >> 4) & 0xF,
                        realNetherAmbientBefore < 0 ? "" : realNetherAmbientBefore & 0xF,
                        realNetherPlaceFailures.isEmpty() ? ""
                                : " - SERVER REFUSED: [" + realNetherPlaceFailures + "]");
                realNetherBuildStep = 2;
                // Grace period before the first audit, so the client can receive the placed
                // blocks.
                realNetherBuildWait = 40;
            }
            case 2 -> {
                // Pre-decrement: with 40 the request goes out on the 40th call of this step.
                if (--realNetherBuildWait > 0) { return; }
                realNetherBuildAuditId = SubLevelInteractionSelfTestClient
                        .requestHullBuildAudit(transferred.getUniqueId(), List.copyOf(realNetherBuildTargets));
                realNetherBuildStep = 3;
            }
            case 3 -> {
                SubLevelInteractionSelfTestClient.BuildAudit audit =
                        SubLevelInteractionSelfTestClient.buildAuditOf(realNetherBuildAuditId);
                if (audit == null) { return; }
                // An unknown baseline skips the ambient comparison instead of failing it.
                boolean ambientStable = realNetherAmbientBefore < 0
                        || realNetherAmbientBefore == audit.publishedAmbient();
                // The transferred sub-level must still exist and still belong to the nether level
                // passed in.
                boolean homeStable = !transferred.isRemoved()
                        && transferred.getLevel() == nether;
                boolean pass = realNetherPlaceFailures.isEmpty()
                        && audit.allPresent()
                        && audit.allDrawable()
                        && audit.lightCovered()
                        && ambientStable && homeStable;
                // Only retries when the server placed everything, since a refusal will not fix
                // itself. With 8 retries the worst case is 40 + 8 × 25 = 240 wait calls, well
                // under the 900-call guard.
                if (!pass && realNetherPlaceFailures.isEmpty() && realNetherBuildRetries < 8) {
                    // All blocks were placed but the client has not caught up yet: wait and re-audit.
                    realNetherBuildRetries++;
                    // Returns to the waiting step, so a fresh audit is requested rather than
                    // polling the old id again.
                    realNetherBuildStep = 2;
                    realNetherBuildWait = 25;
                    return;
                }
                // Reached on a pass, on a refusal, or on a failure after the eighth retry; the
                // detail text packs both ambients, the home check, the client detail and the retry
                // count.
                finishFakeSideBuild(server, netherContainer, transferred, pass,
                        (realNetherPlaceFailures.isEmpty() ? ""
                                : "server refused [" + realNetherPlaceFailures + "]; ")
                                + "ambient before "
                                + (realNetherAmbientBefore < 0 ? String.valueOf(realNetherAmbientBefore)
                                : "s" + ((realNetherAmbientBefore >> 4) & 0xF) + "/b" + (realNetherAmbientBefore & 0xF))
                                + " after "
                                + (audit.publishedAmbient() < 0 ? String.valueOf(audit.publishedAmbient())
                                : "s" + ((audit.publishedAmbient() >> 4) & 0xF) + "/b" + (audit.publishedAmbient() & 0xF))
                                + " (stable " + ambientStable + ")"
                                + ", home " + (homeStable ? "stable" : "FLIPPED to "
                                + (transferred.isRemoved() ? "removed" : transferred.getLevel().dimension().location()))
                                + ", " + audit.detail() + " [" + realNetherBuildRetries + " retries]");
            }
            default -> { }
        }
    }

    /**
     * Common end of the build leg; order matters, because the transferred sub-level is removed
     * before the rig's blocks around it are cleared, and the shared cleanup and finish run last.
     */
    private static void finishFakeSideBuild(MinecraftServer server, ServerSubLevelContainer netherContainer,
                                            ServerSubLevel transferred, boolean pass, String detail) {
        fakeSideBuildPassed = pass;
        if (pass) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: fake-side build PASS - {}.", detail);
        } else {
            ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: fake-side build FAIL - {}.", detail);
        }
        // Tolerates a null or already removed sub-level, so it can be called whatever state the
        // hull is in.
        if (transferred != null && !transferred.isRemoved()) {
            netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
        }
        cleanupRealNetherRig(server);
        cleanup();
        finish();
    }

    /**
     * Looks a sub-level up by UUID across every level's container and returns
     * the first live one, or null.
     */
    private static ServerSubLevel findSubLevelByUuid(MinecraftServer server, UUID uuid) {
        // Returns the first match in the order getAllLevels yields, so a sub-level with the same
        // UUID in two containers resolves to whichever level comes first.
        for (ServerLevel lvl : server.getAllLevels()) {
            // The instanceof patterns also reject a null container or a null lookup result, so no
            // separate null checks are needed.
            if (SubLevelContainer.getContainer(lvl) instanceof ServerSubLevelContainer container
                    && container.getSubLevel(uuid) instanceof ServerSubLevel found && !found.isRemoved()) {
                return found;
            }
        }
        return null;
    }

    /**
     * Diagnostic for a stalled carrier: logs handle validity and the linear
     * velocity before and after a +6 z velocity add and a 6000 z impulse.
     */
    private static void auditRealNetherStall(ServerLevel overworld) {
        // Catches Throwable so a diagnostic cannot break the test tick; any failure is only
        // logged.
        try {
            // Reads the container of the level the hull is in now, so it works before and after
            // transfer.
            if (testSubLevel == null || testSubLevel.isRemoved()
                    || !(SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container)) {
                return;
            }
            RigidBodyHandle body =
                    container.physicsSystem().getPhysicsHandle(testSubLevel);
            // Validity is logged but not required: the velocity reads run even on an invalid
            // handle, and any exception falls into the catch.
            boolean valid = body.isValid();
            Vector3d before = body.getLinearVelocity(new Vector3d());
            // The audit changes the carrier's real motion: it adds 6 to z velocity and then
            // applies a z impulse, so calling it affects the rest of the run.
            body.addLinearAndAngularVelocity(new Vector3d(0, 0, 6.0), new Vector3d());
            Vector3d afterAdd = body.getLinearVelocity(new Vector3d());
            // An impulse's effect on velocity depends on the body's mass, so the after-impulse
            // reading shows how the handle responds, not a fixed value.
            body.applyLinearImpulse(new Vector3d(0, 0, 6000.0));
            Vector3d afterImpulse = body.getLinearVelocity(new Vector3d());
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                            + "TRANSIT SELF-TEST: real-nether stall audit - handle valid={}, vel before=({}, {}, {}), "
                            + "after +6z add=({}, {}, {}), after impulse=({}, {}, {}).",
                    valid, format(before.x), format(before.y), format(before.z),
                    format(afterAdd.x), format(afterAdd.y), format(afterAdd.z),
                    format(afterImpulse.x), format(afterImpulse.y), format(afterImpulse.z));
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: real-nether scan audit threw.".replace("scan", "stall"), t);
        }
    }

    /**
     * Diagnostic for the portal scan: logs the state of each portal in the
     * rig's cluster, whether the chunks under the portal frames are entity
     * ticking, and how many portals near the frame a box query and a full
     * entity iteration find.
     */
    private static void auditRealNetherScan(MinecraftServer server, ServerLevel overworld) {
        // A null site makes BlockPos.containing throw; the catch below turns that into a warning.
        try {
            BlockPos base = BlockPos.containing(realNetherSite);
            // The overworld frame is taken as 12 blocks along +z from the site and one block up
            // and along +x.
            int frameZ = base.getZ() + 12;
            BlockPos owFrame = new BlockPos(base.getX() + 1, base.getY() + 1, frameZ);
            ServerLevel nether = server.getLevel(Level.NETHER);
            BlockPos nFrame = null;
            // The nether frame is the origin of the first live cluster portal in the nether; if
            // there is none it stays null and that check reports false.
            for (Portal portal : realNetherCluster) {
                if (!portal.isRemoved() && portal.level() == nether) {
                    nFrame = BlockPos.containing(portal.getOriginPos());
                    break;
                }
            }
            StringBuilder cluster = new StringBuilder();
            for (int i = 0; i < realNetherCluster.size(); i++) {
                Portal portal = realNetherCluster.get(i);
                if (i > 0) { cluster.append(" | "); }
                cluster.append(i).append(": ");
                // Removed portals report their removal reason instead of reading level or position
                // from a removed entity.
                if (portal.isRemoved()) {
                    cluster.append("REMOVED ").append(portal.getRemovalReason());
                } else {
                    cluster.append(portal.level().dimension().location().getPath())
                            .append(String.format(Locale.ROOT, " (%.0f, %.0f, %.0f)",
                                    portal.getOriginPos().x, portal.getOriginPos().y, portal.getOriginPos().z))
                            .append(" transitable=").append(SubLevelPortalTransit.isTransitablePortal(portal.level(), portal))
                            .append(" renderProjectable=").append(SubLevelPortalTransit.isRenderProjectablePortal(portal.level(), portal))
                            .append(" valid=").append(portal.isPortalValid())
                            .append(" teleportable=").append(portal.getTeleportable())
                            .append(" hasDest=").append(portal.getDestinationWorld() != null);
                }
            }
            // Box query around the overworld frame position, grown by 20 blocks on every side,
            // passed through the same lookup the transit scan uses.
            AABB queryBox = new AABB(owFrame).inflate(20.0);
            List<Portal> byBox = McHelper.findEntitiesByBox(Portal.class, overworld, queryBox, 32.0, p -> true);
            // Full-iteration cross-check: if this finds the portal while the
            // box query above did not, the area entity lookup is the hole.
            int byIteration = 0;
            for (Entity e : overworld.getAllEntities()) {
                // Squared-distance compare avoids a square root; 64 squared is 4096, so it counts
                // every overworld portal within 64 blocks of the site.
                if (e instanceof Portal && e.position().distanceToSqr(realNetherSite) < 64.0 * 64.0) {
                    byIteration++;
                }
            }
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                            + "TRANSIT SELF-TEST: real-nether scan audit - cluster [{}]; ow frame chunk entityTicking={} "
                            + "blockLoaded={}; nether frame chunk entityTicking={}; near-frame box finds {} portal(s) "
                            + "via the scan's query, {} via full iteration.",
                    cluster,
                    overworld.isPositionEntityTicking(owFrame),
                    overworld.getChunkSource().getChunkNow(owFrame.getX() >> 4, owFrame.getZ() >> 4) != null,
                    nether != null && nFrame != null && nether.isPositionEntityTicking(nFrame),
                    byBox.size(), byIteration);
        } catch (Throwable t) {
            ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                    + "TRANSIT SELF-TEST: real-nether scan audit threw.", t);
        }
    }

    /** Fresh read of the carrier's linear velocity for diagnostics; never throws. */
    private static String realNetherVelocity() {
        // Any failure, including a missing physics handle, comes back as text, so this can be
        // dropped straight into log lines.
        try {
            if (testSubLevel == null || testSubLevel.isRemoved()
                    || !(SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container)) {
                return "n/a";
            }
            Vector3d v = container.physicsSystem().getPhysicsHandle(testSubLevel)
                    .getLinearVelocity(new Vector3d());
            return "(" + format(v.x) + ", " + format(v.y) + ", " + format(v.z) + ")";
        } catch (Throwable t) {
            return "unreadable(" + t.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Drives the test hull toward the real portal at 6 blocks per tick along +z,
     * or, with the cross-dimension hold enabled, parks it once its pivot is
     * near a doorway plane so it stays half through the portal.
     */
    private static void holdRealNetherCruise() {
        // Does nothing when the hull's level has no server container; testSubLevel must be
        // non-null here.
        if (SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer container) {
            RigidBodyHandle body =
                    container.physicsSystem().getPhysicsHandle(testSubLevel);
            // addLinearAndAngularVelocity adds to the current motion, so both steering paths first
            // read the velocities and then add the difference.
            Vector3d lin = body.getLinearVelocity(new Vector3d());
            Vector3d ang = body.getAngularVelocity(new Vector3d());
            // Once holding is latched the plane test is skipped, so the parked state does not
            // depend on the doorway staying straddled.
            if (CROSS_DIM_HOLD && (realNetherHolding || crossesPlaneNearPivot())) {
                if (!realNetherHolding) {
                    realNetherHolding = true;
                    ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                                    + "TRANSIT SELF-TEST: cross-dimension hold - hull parked HALF through the real portal "
                                    + "at pose ({}, {}, {}); its fore chest is past the plane and its aft chest behind it, "
                                    + "so each half's block entities can be judged from the overworld side.",
                            format(testSubLevel.logicalPose().position().x),
                            format(testSubLevel.logicalPose().position().y),
                            format(testSubLevel.logicalPose().position().z));
                }
                // Half-through is the end state: hold it by cancelling all linear and angular motion.
                body.addLinearAndAngularVelocity(lin.negate(), ang.negate());
                return;
            }
            // Cruise: keep the vertical velocity, set +z to 6, zero x and cancel spin.
            body.addLinearAndAngularVelocity(
                    new Vector3d(0, lin.y, 6.0).sub(lin), ang.negate());
        }
    }

    /**
     * Does any straddled doorway plane pass within one block of the pivot?
     */
    private static boolean crossesPlaneNearPivot() {
        // With no straddled doorway, the hold can never start.
        List<SubLevelGhostCollision.Doorway> doorways = SubLevelGhostCollision.straddledDoorways(testSubLevel);
        if (doorways.isEmpty()) {
            return false;
        }
        Vector3d pivot = testSubLevel.logicalPose().position();
        for (SubLevelGhostCollision.Doorway doorway : doorways) {
            // Dot product of the pivot's offset from the doorway point with the doorway's keep
            // vector; the sign shows the side and the size shows how far along keep.
            double support = (pivot.x() - doorway.point().x) * doorway.keep().x
                    + (pivot.y() - doorway.point().y) * doorway.keep().y
                    + (pivot.z() - doorway.point().z) * doorway.keep().z;
            // Triggers at a magnitude of up to 1.0 on either side, so any one doorway near the
            // pivot is enough.
            if (Math.abs(support) <= 1.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowest world y of the plot's eight corners under the current pose.
     */
    private static double minHullCornerY(ServerSubLevel subLevel) {
        BoundingBox3ic b = subLevel.getPlot().getBoundingBox();
        // With no bounds it returns Double.MAX_VALUE, which never wins a minimum and never passes
        // a "below some y" test.
        if (b == null) { return Double.MAX_VALUE; }
        Pose3d pose = subLevel.logicalPose();
        // Bounds are inclusive block coordinates, so max + 1 is the far face. A plot spanning y 64
        // to 66 gives corners at 64 and 67.
        double[] xs = {b.minX(), b.maxX() + 1.0};
        double[] ys = {b.minY(), b.maxY() + 1.0};
        double[] zs = {b.minZ(), b.maxZ() + 1.0};
        double min = Double.MAX_VALUE;
        for (double px : xs) {
            for (double py : ys) {
                for (double pz : zs) {
                    // Every corner is transformed, so rotation is accounted for: a tilted hull's
                    // lowest point can be any of the eight.
                    min = Math.min(min, pose.transformPosition(new Vector3d(px, py, pz)).y);
                }
            }
        }
        return min;
    }

    /**
     * Failure end of the real-nether leg; it clears realNetherPassed first, then tears down in the
     * same order as finishFakeSideBuild.
     */
    private static void realNetherFail(MinecraftServer server, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                + "TRANSIT SELF-TEST: real-nether support FAIL - {}.", why);
        realNetherPassed = false;
        ServerLevel nether = server.getLevel(Level.NETHER);
        // Looks the hull up by UUID in the nether container, so it removes the transferred copy
        // there, not the testSubLevel object itself.
        if (nether != null && testSubLevel != null
                && SubLevelContainer.getContainer(nether) instanceof ServerSubLevelContainer netherContainer
                && netherContainer.getSubLevel(testSubLevel.getUniqueId()) instanceof ServerSubLevel transferred
                && !transferred.isRemoved()) {
            netherContainer.removeSubLevel(transferred, SubLevelRemovalReason.REMOVED);
        }
        cleanupRealNetherRig(server);
        cleanup();
        finish();
    }

    private static List<BlockPos> realNetherPlaced(ResourceKey<Level> dim) {
        // Creates the list for a dimension the first time it is asked for; callers append each
        // position they set, so cleanup can revert it.
        return realNetherPlacedBlocks.computeIfAbsent(dim, k -> new ArrayList<>());
    }

    /** Clears the rig's placed blocks in every recorded level and discards its portals. */
    private static void cleanupRealNetherRig(MinecraftServer server) {
        // Each recorded position is set back to air with flag 3, whatever block was there before
        // the rig.
        for (Map.Entry<ResourceKey<Level>, List<BlockPos>> entry : realNetherPlacedBlocks.entrySet()) {
            ServerLevel lvl = server.getLevel(entry.getKey());
            // A level that is no longer loaded is skipped, but its list is still dropped by the
            // clear below, so those blocks are no longer tracked.
            if (lvl == null) { continue; }
            for (BlockPos p : entry.getValue()) {
                lvl.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        realNetherPlacedBlocks.clear();
        for (Portal portal : realNetherCluster) {
            // Portals are discarded whatever their level, and already removed ones are included.
            portal.discard();
        }
        realNetherCluster.clear();
    }

    /**
     * Logs a failing leg by name and goes straight to cleanup and finish; it does not touch the
     * real-nether rig or any transferred sub-level.
     */
    private static void failLeg(String leg, String why) {
        ImmersivePortalsSablePatch.LOGGER.error("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                + "TRANSIT SELF-TEST: {} FAIL - {}.", leg, why);
        cleanup();
        finish();
    }

}
