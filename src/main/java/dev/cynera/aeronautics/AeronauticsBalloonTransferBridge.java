/*
 * Moves a vessel's hot-air balloon state between levels when it crosses a portal, rebuilds its
 * balloons after arrival, and reads balloon numbers for logging. Each public method first checks
 * present() and its arguments, then hands the work to Inner, the only place that calls Aeronautics
 * types directly, and catches any Throwable so a failure never reaches the caller. A crossing
 * calls carryBalloons first, which moves balloon records between the two levels' balloon maps,
 * then settleArrival once the arriving hull is registered. Same-level jumps need liftHeight read
 * before the teleport and passed to settleSameDimension afterwards. The two warned flags make each
 * kind of failure log at most one warning per run.
 */
package dev.cynera.aeronautics;

import dev.eriksonn.aeronautics.content.blocks.hot_air.BlockEntityLiftingGasProvider;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

/**
 * The reflective bridge for a vessel's hot-air balloons crossing a portal, and for its hull
 * settling afterwards. Every call here runs only when Create: Aeronautics is present and
 * absorbs its own failures — a crossing never fails on account of the balloons.
 */
public final class AeronauticsBalloonTransferBridge {
    /**
     * Null until the first present() call, then holds that answer for the rest of the run.
     */
    private static Boolean present;

    /**
     * Set on the first failed carryBalloons, after which later failures are swallowed without
     * logging.
     */
    private static boolean warned;
    /**
     * Shared by settleArrival and settleSameDimension, so one warning covers failures in both.
     */
    private static boolean warnedSettle;

    private AeronauticsBalloonTransferBridge() {
    }

    private static boolean present() {
        if (present == null) {
            // If the mod list is not available yet, this records false and keeps it, so the bridge
            // then stays off for the whole run.
            present = net.neoforged.fml.ModList.get() != null
                    && net.neoforged.fml.ModList.get().isLoaded("aeronautics");
        }
        return present;
    }

    /**
     * Re-homes {@code origin}'s hot-air balloons from {@code source} to {@code destination}, both
     * in the vessel's <b>plot</b> frame ({@code delta} is the vector a plot position in {@code
     * source} takes to its twin in {@code destination}).
     *
     * <p>Without this a vessel with balloons arrives with empty envelopes. Every carried balloon
     * lands in the destination's record of not-yet-loaded balloons, replacing any record with
     * the same controller position.
     */
    public static void carryBalloons(
            ServerLevel source,
            ServerSubLevel origin,
            ServerLevel destination,
            int dx,
            int dy,
            int dz
    ) {
        // Any null argument or a missing mod turns the crossing into a no-op for balloons.
        if (!present() || source == null || origin == null || destination == null) {
            return;
        }
        try {
            // Returns the number of balloon records written into the destination's map, counting
            // both live and parked balloons.
            int carried = Inner.carry(source, origin, destination, dx, dy, dz);
            // A vessel without balloons crosses without logging anything.
            if (carried > 0) {
                ImmersivePortalsSablePatch.EVENTS.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                                + "carried {} balloon(s)' lifting gas across the crossing of {} into {}.",
                        carried,
                        origin.getUniqueId(),
                        destination.dimension().location()
                );
            }
        } catch (Throwable t) {
            // Only the first failure is logged, with its stack trace; the crossing goes on in
            // either case.
            if (!warned) {
                warned = true;
                ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] balloon "
                                + "gas hand-over failed (reported once; balloons will refill from "
                                + "empty after cross-dimension crossings).",
                        t
                );
            }
        }
    }

    /**
     * Run once the arriving hull is registered, with the plot-frame vector from its origin sub-level.
     *
     * <p>Unless the {@code CYNERA_BALLOON_SETTLE} environment variable is {@code off}, the
     * arriving hull's gas emitters are wired back into their balloons right away; then the air
     * pressure trim is carried from the origin to the arriving hull.
     */
    public static void settleArrival(
            ServerLevel source,
            ServerSubLevel origin,
            ServerSubLevel transferred,
            int dx,
            int dy,
            int dz
    ) {
        if (!present() || source == null || origin == null || transferred == null) {
            return;
        }
        try {
            // transferred.getLevel() is the level the hull arrived in. With settling switched off,
            // rebuilt stays 0, the info log is skipped, and the trim is still carried.
            int rebuilt = SETTLE_ENABLED ? Inner.prime(transferred.getLevel(), transferred) : 0;
            // Runs whether or not any emitter rejoined. If prime throws, control jumps to the
            // catch and no trim is carried for this arrival.
            Inner.carryTrim(source, origin, transferred, dx, dy, dz);
            if (rebuilt > 0) {
                ImmersivePortalsSablePatch.EVENTS.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] {} gas "
                                + "emitter(s) of {} rejoined their balloon on arrival: {}",
                        rebuilt,
                        transferred.getUniqueId(),
                        Inner.describe(transferred)
                );
            }
        } catch (Throwable t) {
            // The same flag as in settleSameDimension, so whichever fails first is the only one
            // reported.
            if (!warnedSettle) {
                warnedSettle = true;
                ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could "
                                + "not settle the balloons of an arriving hull (reported once; they "
                                + "rebuild on their burners' next tick and the ship may sink a little "
                                + "after crossings).",
                        t
                );
            }
        }
    }

    /**
     * The logical-pose height of the centre of {@code hull}'s largest balloon, or the hull's own
     * height where Create: Aeronautics is absent, the hull has no balloon, or the read fails.
     */
    public static double liftHeight(ServerSubLevel hull) {
        // A null hull yields 0.0, which is not a real height.
        if (hull == null) {
            return 0.0;
        }
        if (present()) {
            try {
                // The hull is both the shape and the pose, with no offset, so the balloon is found
                // in its own plot and placed by its current pose.
                return Inner.liftHeight(hull, hull, 0, 0, 0);
            } catch (Throwable ignored) {
            }
        }
        // This is also reached when Inner.liftHeight throws; it returns the hull's own height.
        return hull.logicalPose().position().y();
    }

    /**
     * The settle half alone, for portal traversals that stay in the hull's level: {@code
     * heightBefore} is where {@link #liftHeight} read the hull before it was teleported.
     */
    public static void settleSameDimension(ServerSubLevel hull, double heightBefore) {
        if (!present() || hull == null) {
            return;
        }
        try {
            // Both readings come from the same hull and level: the height saved before the
            // teleport plus the hull's current trim, against its largest balloon's height now.
            AeronauticsLiftTrim.carry(
                    hull.getLevel(),
                    heightBefore,
                    AeronauticsLiftTrim.of(hull),
                    hull,
                    liftHeight(hull)
            );
        } catch (Throwable t) {
            if (!warnedSettle) {
                warnedSettle = true;
                ImmersivePortalsSablePatch.LOGGER.warn(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] could "
                                + "not trim the air pressure of a hull after a portal jump "
                                + "(reported once).",
                        t
                );
            }
        }
    }

    /** A one-line census of {@code hull}'s balloons. */
    public static String describe(ServerSubLevel hull) {
        // A text answer instead of an exception, so it can go straight into a log line.
        if (!present() || hull == null) {
            return "aeronautics absent";
        }
        try {
            return Inner.describe(hull);
        } catch (Throwable t) {
            // The exception's text is put into the result, not rethrown.
            return "unreadable (" + t + ")";
        }
    }

    /**
     * The lift of {@code hull}'s filled balloons, each scaled by the air pressure at its centre,
     * or -1 when it cannot be read.
     */
    public static double liftNow(ServerSubLevel hull) {
        // -1 marks "unreadable". A hull whose balloons are all empty reads 0, not -1.
        if (!present() || hull == null) {
            return -1;
        }
        try {
            return Inner.liftNow(hull);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * The largest balloon's numbers, as
     * {@code {capacity, filledVolume, targetVolume, lift, pressureHere}}, or null.
     */
    public static double[] largestBalloon(ServerSubLevel hull) {
        // Callers must handle null for three cases: the mod is absent, the hull has no server
        // balloon in its plot, or the read failed.
        if (!present() || hull == null) {
            return null;
        }
        try {
            return Inner.largestBalloon(hull);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Read once when the class initialises. Only "off", in any letter case, turns settling off, so
     * an unset variable, "0" or "false" all leave it on.
     */
    private static final boolean SETTLE_ENABLED =
            !"off".equalsIgnoreCase(System.getenv("CYNERA_BALLOON_SETTLE"));

    private static final class Inner {
        /**
         * Picks the ServerBalloon with the highest capacity among those whose controller is inside
         * the hull's plot. Because the comparison is strict, a tie keeps the first one met, and a
         * capacity of 0 is still accepted here.
         */
        static double[] largestBalloon(ServerSubLevel hull) throws ReflectiveOperationException {
            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap map =
                    mapOf(hull.getLevel());
            dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot = hull.getPlot();
            ServerBalloon largest = null;
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon balloon :
                    map.getBalloons()) {
                BlockPos controller = balloon.getControllerPos();
                // Plot membership is tested on the controller's X and Z only; its Y plays no part.
                if (!plot.contains(controller.getX(), controller.getZ())) {
                    continue;
                }
                if (balloon instanceof ServerBalloon server
                        && (largest == null || server.getCapacity() > largest.getCapacity())) {
                    largest = server;
                }
            }
            if (largest == null) {
                return null;
            }
            // The balloon centre is in plot coordinates, so it is put through the hull's logical
            // pose to get a world position before pressure is read there.
            net.minecraft.world.phys.Vec3 centre = largest.getCenter();
            Vector3d world = hull.logicalPose().transformPosition(
                    new Vector3d(centre.x, centre.y, centre.z)
            );
            // Adds the trim that applied() gives, which is 0 until a shift has happened, so this
            // pressure matches what the balloons read.
            world.y += dev.cynera.aeronautics.AeronauticsLiftTrim.applied(hull);
            return new double[]{
                    largest.getCapacity(),
                    largest.getTotalFilledVolume(),
                    largest.getTotalTargetVolume(),
                    largest.getTotalLift(),
                    dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData
                            .getAirPressure(hull.getLevel(), world)
            };
        }

        /**
         * Builds a census from the level's balloon map. Live balloons inside the plot are counted,
         * with a bracketed figure set for each ServerBalloon, and saved records inside the plot
         * are counted separately.
         */
        static String describe(ServerSubLevel hull) throws ReflectiveOperationException {
            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap map =
                    mapOf(hull.getLevel());
            dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot = hull.getPlot();
            StringBuilder line = new StringBuilder();
            int live = 0;
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon balloon :
                    map.getBalloons()) {
                BlockPos controller = balloon.getControllerPos();
                if (!plot.contains(controller.getX(), controller.getZ())) {
                    continue;
                }
                // Every balloon in the plot is counted, even one that is not a ServerBalloon, so
                // the count can be higher than the number of bracketed entries.
                live++;
                if (balloon instanceof ServerBalloon server) {
                    line.append(String.format(java.util.Locale.ROOT,
                            " [capacity %d, filled %.2f, target %.2f, lift %.2f]",
                            server.getCapacity(),
                            server.getTotalFilledVolume(),
                            server.getTotalTargetVolume(),
                            server.getTotalLift()
                    ));
                }
            }
            // Unloaded records in this plot are ones not yet claimed by a live balloon, such as
            // those carryBalloons just put here.
            int parked = 0;
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon saved
                    : map.getUnloadedBalloons()) {
                if (plot.contains(saved.controllerPos().getX(),
                        saved.controllerPos().getZ())) {
                    parked++;
                }
            }
            // The trim shown comes from of(), not applied(), so a stored trim is shown even before
            // it is in force. Example: "1 live balloon(s) [capacity 64, filled 40.00, target
            // 64.00, lift 12.00], 0 unclaimed saved record(s) in …, pressure read +3.0 block(s)
            // off its height".
            return live + " live balloon(s)" + line + ", "
                    + parked + " unclaimed saved record(s) in "
                    + hull.getLevel().dimension().location()
                    + String.format(java.util.Locale.ROOT,
                    ", pressure read %+.1f block(s) off its height",
                    dev.cynera.aeronautics.AeronauticsLiftTrim.of(hull));
        }

        /**
         * Adds up, for each filled ServerBalloon in the plot, its total lift times the air
         * pressure at its trimmed world centre. For example, lifts of 10 and 5 at pressures 0.8
         * and 1.0 give 13.
         */
        static double liftNow(ServerSubLevel hull) throws ReflectiveOperationException {
            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap map =
                    mapOf(hull.getLevel());
            dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot = hull.getPlot();
            // Read once before the loop; all balloons of the hull share one trim.
            double trim = dev.cynera.aeronautics.AeronauticsLiftTrim.applied(hull);
            double total = 0;
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon balloon :
                    map.getBalloons()) {
                BlockPos controller = balloon.getControllerPos();
                if (!plot.contains(controller.getX(), controller.getZ())) {
                    continue;
                }
                if (balloon instanceof ServerBalloon server
                        && server.getTotalFilledVolume() != 0) {
                    net.minecraft.world.phys.Vec3 centre = server.getCenter();
                    Vector3d world = hull.logicalPose().transformPosition(
                            new Vector3d(centre.x, centre.y, centre.z)
                    );
                    world.y += trim;
                    total += server.getTotalLift()
                            * dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData
                            .getAirPressure(hull.getLevel(), world);
                }
            }
            return total;
        }

        /**
         * Turns every balloon whose controller is in origin's plot into a record moved by (dx, dy,
         * dz), adds those records to the destination's unloaded records, and returns how many were
         * added.
         */
        static int carry(
                ServerLevel source,
                ServerSubLevel origin,
                ServerLevel destination,
                int dx,
                int dy,
                int dz
        ) throws ReflectiveOperationException {
            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap from =
                    mapOf(source);
            dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot = origin.getPlot();

            List<dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon> carried
                    = new ArrayList<>();
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon balloon :
                    from.getBalloons()) {
                // Only server balloons can be saved by BalloonMap.saveBalloon.
                if (!(balloon instanceof ServerBalloon live)) {
                    continue;
                }
                BlockPos controller = balloon.getControllerPos();
                if (!plot.contains(controller.getX(), controller.getZ())) {
                    continue;
                }
                // A live balloon is copied into a record; the live balloon itself stays in the
                // source map.
                carried.add(shifted(
                        dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap
                                .saveBalloon(live),
                        dx, dy, dz
                ));
            }

            // Records that were already parked in the source are moved rather than copied.
            Iterator<dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon> parked
                    = from.getUnloadedBalloons().iterator();
            while (parked.hasNext()) {
                dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon saved =
                        parked.next();
                if (!plot.contains(saved.controllerPos().getX(),
                        saved.controllerPos().getZ())) {
                    continue;
                }
                carried.add(shifted(saved, dx, dy, dz));
                // Removing through the iterator takes the record out of the source map while the
                // loop walks it.
                parked.remove();
            }

            // When nothing qualifies, neither map is looked up for writing or marked dirty.
            if (carried.isEmpty()) {
                return 0;
            }

            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap to =
                    mapOf(destination);
            // Collects the controller positions after the shift, so they are compared in the
            // destination's plot frame.
            Set<BlockPos> controllers = new HashSet<>();
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon b
                    : carried) {
                controllers.add(b.controllerPos());
            }
            // An earlier record with the same controller position in the destination is dropped,
            // so each arriving balloon replaces it rather than sitting beside it.
            to.getUnloadedBalloons().removeIf(b -> controllers.contains(b.controllerPos()));
            to.getUnloadedBalloons().addAll(carried);
            // Both maps are marked dirty: the destination gained records and the source may have
            // lost parked ones.
            to.markDirty();
            from.markDirty();
            return carried.size();
        }

        /**
         * Wires the arriving hull's gas emitters into their balloons, then ticks every balloon
         * over the arriving plot once. Returns the number of emitters that now have a balloon
         * after having none.
         */
        static int prime(ServerLevel destination, ServerSubLevel transferred)
                throws ReflectiveOperationException {
            // joined feeds the return value; scanned and emitters are only for the log line below.
            int joined = 0;
            int scanned = 0;
            int emitters = 0;
            for (dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder :
                    transferred.getPlot().getLoadedChunks()) {
                net.minecraft.world.level.chunk.LevelChunk chunk = holder.getChunk();
                if (chunk == null) {
                    continue;
                }
                // The loop walks a copy of the positions because loading or wiring block entities
                // can change the chunk's own set during the loop.
                for (BlockPos pos : new ArrayList<>(chunk.getBlockEntitiesPos())) {
                    // IMMEDIATE builds the block entity on the spot if the chunk does not hold one
                    // yet.
                    net.minecraft.world.level.block.entity.BlockEntity blockEntity =
                            chunk.getBlockEntity(
                                    pos,
                                    net.minecraft.world.level.chunk.LevelChunk.EntityCreationType
                                            .IMMEDIATE
                            );
                    // Counts every position visited, including those that turn out null or
                    // removed.
                    scanned++;
                    if (blockEntity == null || blockEntity.isRemoved()) {
                        continue;
                    }
                    if (!(blockEntity instanceof BlockEntityLiftingGasProvider emitter)) {
                        continue;
                    }
                    emitters++;
                    // Emitters that already have a balloon are neither rewired nor counted in
                    // joined.
                    if (emitter.getBalloon() != null) {
                        continue;
                    }
                    // The raycast runs first, then joining an existing balloon is tried, and a new
                    // balloon is created only if joining left the emitter without one.
                    emitter.doRaycast();
                    emitter.tryJoinBalloon();
                    if (emitter.getBalloon() == null) {
                        emitter.tryCreateBalloon();
                    }
                    if (emitter.getBalloon() != null) {
                        joined++;
                    }
                }
            }
            // Logged on every arrival, even when nothing joined, so an empty scan is still
            // visible.
            ImmersivePortalsSablePatch.LOGGER.info(
                    "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] "
                            + "arrival of {}: {} block entity position(s) in {} plot chunk(s), "
                            + "{} gas emitter(s), {} with a balloon now.",
                    transferred.getUniqueId(), scanned,
                    transferred.getPlot().getLoadedChunks().size(), emitters, joined
            );
            // When no emitter gained a balloon, no balloon is ticked early.
            if (joined == 0) {
                return 0;
            }

            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap map =
                    mapOf(destination);
            dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot = transferred.getPlot();
            // Ticked over a copy: a tick may change the map's balloon collection.
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon balloon
                    : copyOf(map.getBalloons())) {
                BlockPos controller = balloon.getControllerPos();
                // Only balloons whose controller lies in the arriving plot are ticked, so other
                // vessels in the level are left alone.
                if (plot.contains(controller.getX(), controller.getZ())) {
                    balloon.tick();
                }
            }
            return joined;
        }

        /**
         * Returns a plain list of the items, so changes to the source while it is walked do not
         * affect it.
         */
        private static <T> List<T> copyOf(Iterable<T> source) {
            List<T> list = new ArrayList<>();
            for (T item : source) {
                list.add(item);
            }
            return list;
        }

        /**
         * Carries the air pressure trim from {@code origin} to {@code transferred}, reading the
         * largest balloon's height before the crossing and at its shifted position after it.
         */
        static double carryTrim(
                ServerLevel source,
                ServerSubLevel origin,
                ServerSubLevel transferred,
                int dx,
                int dy,
                int dz
        ) throws ReflectiveOperationException {
            // This reading uses the origin's plot and pose with no shift, giving the height before
            // the crossing.
            double before = liftHeight(origin, origin, 0, 0, 0);
            // This reading picks the balloon from the origin's plot, moves its centre by the delta
            // into the arriving plot frame, and places it with the arriving hull's pose. For
            // example, centre (100, 80, 200) with delta (5000, 0, 0) is read at (5100, 80, 200).
            double after = liftHeight(origin, transferred, dx, dy, dz);
            // The origin's trim is added to the before height, and the new trim found by the
            // search is stored on the arriving hull.
            return dev.cynera.aeronautics.AeronauticsLiftTrim.carry(
                    source, before,
                    dev.cynera.aeronautics.AeronauticsLiftTrim.of(origin),
                    transferred, after
            );
        }

        /**
         * Chooses the largest balloon with capacity above 0 from shape's level and plot, then
         * places its centre, shifted by (dx, dy, dz), with posed's logical pose and returns the
         * world Y.
         */
        static double liftHeight(
                ServerSubLevel shape,
                ServerSubLevel posed,
                int dx,
                int dy,
                int dz
        ) throws ReflectiveOperationException {
            dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap map =
                    mapOf(shape.getLevel());
            dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot plot = shape.getPlot();
            ServerBalloon largest = null;
            for (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon balloon :
                    map.getBalloons()) {
                BlockPos controller = balloon.getControllerPos();
                if (plot.contains(controller.getX(), controller.getZ())
                        && balloon instanceof ServerBalloon server
                        && server.getCapacity() > 0
                        && (largest == null || server.getCapacity() > largest.getCapacity())) {
                    largest = server;
                }
            }
            if (largest == null) {
                // With no usable balloon, the posed hull's own height stands in.
                return posed.logicalPose().position().y();
            }
            net.minecraft.world.phys.Vec3 centre = largest.getCenter();
            // The shift is applied in plot coordinates, before the pose turns the point into a
            // world position.
            return posed.logicalPose().transformPosition(
                    new Vector3d(centre.x + dx, centre.y + dy, centre.z + dz)
            ).y;
        }

        /**
         * Rebuild {@code saved} at a new plot origin. Each gas entry gets a fresh
         * {@code LiftingGasData}, so the shifted record shares no gas data with the original.
         */
        static SavedBalloon shifted(SavedBalloon saved, int dx, int dy, int dz) {
            // Both corners of the box move by the same delta, so the box keeps its size.
            dev.ryanhcode.sable.companion.math.BoundingBox3i bounds = saved.bounds();
            // Sized to the source list, with one new holder for each entry in the same order.
            List<LiftingGasHolder> gas = new ArrayList<>(saved.gasData().size());
            for (LiftingGasHolder holder : saved.gasData()) {
                dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasData data =
                        holder.data();
                gas.add(new LiftingGasHolder(
                        holder.type(),
                        new dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas
                                .LiftingGasData(data.target, data.amount, data.nudge)
                ));
            }
            // Bounds, controller and gas entries are rebuilt; the gas type objects themselves are
            // reused from the original holders.
            return new SavedBalloon(
                    new dev.ryanhcode.sable.companion.math.BoundingBox3i(
                            bounds.minX + dx, bounds.minY + dy, bounds.minZ + dz,
                            bounds.maxX + dx, bounds.maxY + dy, bounds.maxZ + dz
                    ),
                    saved.controllerPos().offset(dx, dy, dz),
                    gas
            );
        }

        /** The level's balloon map, fetched through the {@code BalloonMap.MAP} attachment. */
        static dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap mapOf(
                ServerLevel level
        ) throws ReflectiveOperationException {
            // Reads the public static MAP field, then calls its get(LevelAccessor) method found on
            // its runtime class. Lookup failures come out as ReflectiveOperationException, and
            // callers wrap them in their catch.
            Object attached = dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map
                    .BalloonMap.class.getField("MAP").get(null);
            return (dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap)
                    attached.getClass().getMethod("get", net.minecraft.world.level.LevelAccessor.class)
                            .invoke(attached, level);
        }
    }
}
