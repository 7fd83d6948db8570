package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.aeronautics.AeronauticsBalloonTransferBridge;
import dev.cynera.aeronautics.AeronauticsLiftTrim;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.mount.SubLevelMountedPortals;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePostPhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.mc_utils.ServerTaskList;
import qouteall.imm_ptl.core.portal.Mirror;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;
import qouteall.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Server-authoritative teleportation of sub-levels through portals, so vehicles can
 * drive through ordinary portals.
 *
 * <p>Each dimension's {@link ServerSubLevel}s are checked once per
 * {@link ForgeSablePostPhysicsTickEvent}: if the sub-level's <em>pivot</em>
 * ({@code logicalPose().position()}) crossed a transitable portal during the tick, it is moved:
 * <ul>
 *   <li><b>Same dimension</b> ({@link Portal#getDestDim()} equals the sub-level's dim):
 *       the logical and last-tick poses are transformed in place through the portal, the
 *       rigid body is {@linkplain RigidBodyHandle#teleport teleported} to match, and its
 *       linear/angular velocity is rotated by the portal rotation. On one-way portals,
 *       riders that have not crossed yet are carried through individually; a client
 *       payload replays the transform for tracking players.</li>
 *   <li><b>Cross dimension</b>: the work is deferred to a server task which delegates to
 *       {@link SubLevelCrossDimensionTransfer}.</li>
 * </ul>
 *
 * <p>A full-passage backstop commits the transfer for a hull that sits wholly past a
 * recorded crossing plane without the crossing ever having been committed.
 */
public final class SubLevelPortalTransit {
	/** Re-crossing cooldown (ticks) after a transit. */
	private static final int COOLDOWN_TICKS = 2;

	/**
	 * Minimum speed (blocks/second) of the hull into a portal's plane for it to count as
	 * driven through. A slower crossing only transits while the hull is actively driven,
	 * so a parked hull drifting across the plane stays put.
	 */
	private static final double MIN_CROSSING_SPEED = 1.0;
	/**
	 * Speed gate for <em>pull-back</em> transits, i.e. a hull pulled back through the face
	 * of the frame it just arrived through (see {@link #findReturnFaceBehind}).
	 */
	private static final double MIN_PULLBACK_SPEED = 1.5;

	/** Last game time a slow-crossing message was logged per sub-level (one per 100 ticks). */
	private static final Map<UUID, Long> SLOW_CROSSING_LOGGED = new HashMap<>();

	/**
	 * Probe mode, enabled when the {@code CYNERA_PICK_PROBE} environment variable is
	 * present: when the full-passage backstop finds a recorded plane wholly passed but no
	 * qualifying portal, it logs the remembered portal and each candidate with its
	 * disqualification reason.
	 */
	private static final boolean PROBE = System.getenv("CYNERA_PICK_PROBE") != null;

	/**
	 * Ticks after an arrival during which crossings need {@link #ARRIVAL_GRACE_SPEED} and
	 * the full-passage backstop only commits for an actively driven hull.
	 */
	private static final int ARRIVAL_GRACE_TICKS = 300;
	/** Speed gate applied during the first {@link #ARRIVAL_GRACE_TICKS} after an arrival. */
	private static final double ARRIVAL_GRACE_SPEED = 3.0;
	/**
	 * Squared distance from the arrival frame's destination point within which a portal
	 * counts as that same frame.
	 */
	private static final double ARRIVAL_FRAME_RADIUS_SQ = 0.75 * 0.75;
	/**
	 * Distance the pivot must move out of the arrival frame (along the exit direction) before
	 * the arrival state is forgotten.
	 */
	private static final double ARRIVAL_CLEARANCE = 1.5;

	/**
	 * Depth band behind an arrival frame's face within which a pulled-back pivot counts as a
	 * deliberate return crossing.
	 */
	private static final double REVERSE_MIN_DEPTH = 1.25;
	private static final double REVERSE_MAX_DEPTH = 6.0;
	/** Lateral slack (blocks) on an arrival frame's footprint for the reverse pull-back. */
	private static final double REVERSE_LATERAL_MARGIN = 1.0;
	/**
	 * How far the pivot must back off against the arrival exit direction before a return
	 * face is looked for ({@link #findReturnFaceBehind}).
	 */
	private static final double REVERSE_MIN_BACKTRACK = 1.0;
	/** Minimum spacing (ticks) between consecutive pull-back (or full-passage) commits of one sub-level. */
	private static final int DEPTH_RETURN_SPACING_TICKS = 100;
	/** Maximum consecutive pull-back (or full-passage) commits of one sub-level. */
	private static final int DEPTH_RETURN_MAX_CONSECUTIVE = 2;
	/** Ticks since the last commit after which the consecutive count resets. */
	private static final int DEPTH_RETURN_DECAY_TICKS = 600;

	/**
	 * Per-sub-level pull-back budget, keyed by {@link ServerSubLevel#getUniqueId()}:
	 * {@code [gameTimeOfLastReturn, consecutiveCount]}. Removed once the hull clears its
	 * arrival frame, and cleared on server stop.
	 */
	private static final Map<UUID, long[]> DEPTH_RETURN_BUDGET = new HashMap<>();

	/** Depth range (blocks) past a recorded crossing plane for the full-passage backstop. */
	private static final double FULL_PASSAGE_MIN_DEPTH = 0.25;
	private static final double FULL_PASSAGE_MAX_DEPTH = 2.5;
	/** Ticks a hull must stay wholly past a recorded plane before the backstop commits. */
	private static final int FULL_PASSAGE_SUSTAIN_TICKS = 20;
	/** Lateral slack (blocks) for the backstop's overlap test against the frame. */
	private static final double FULL_PASSAGE_LATERAL_SLACK = 1.0;

	/** Per-sub-level full-passage commit budget: {@code [gameTimeOfLastCommit, consecutiveCount]}. */
	private static final Map<UUID, long[]> FULL_PASSAGE_BUDGET = new HashMap<>();

	/** Margin (blocks) around a sub-level's bounds within which riders are searched. */
	static final double RIDER_SEARCH_MARGIN = 4.0;

	/** Per-sub-level mutable transit state. */
	private static final class TransitState {
		/** Pivot position of the previous tick, the start of the crossing segment. */
		Vec3 lastPivot;
		/** Game time before which crossings are ignored. */
		long cooldownUntilGameTime;
		/** Game time before which the arrival grace applies, see {@link #ARRIVAL_GRACE_SPEED}. */
		long arrivalGraceUntilGameTime;
		/** Destination point of the portal whose transit produced the current arrival, if any. */
		Vec3 arrivalFrame;
		/** Pivot at the arrival instant. */
		Vec3 arrivalPivot;
		/** Unit vector pointing out of the arrival frame on its exit side. */
		Vec3 arrivalExitDir;
		/** Plane point of the full-passage candidate ({@code null} while none is pending). */
		Vec3 fullPassagePlanePoint;
		/** Game time the candidate's sustain run started. */
		long fullPassageSinceGameTime;
		/** Whether the hull's lateral footprint has overlapped the frame on any tick of the current run. */
		boolean fullPassageLateralOk;
		/** Game time before which the full-passage backstop is skipped after a failed portal lookup. */
		long fullPassageRetryAfterGameTime;
		/** Reverse face of the arrival portal, if one was found. */
		WeakReference<Portal> arrivalReturnFace;
	}

	private static final Map<ServerSubLevel, TransitState> STATES = new WeakHashMap<>();

	private SubLevelPortalTransit() {
	}

	/** Game time of the last arrival pre-warm, per sub-level. */
	private static final Map<UUID, Long> PREWARM_ISSUED = new HashMap<>();
	/** Re-issue the pre-warm ticket at most this often for a sub-level lingering in the doorway. */
	private static final int PREWARM_REISSUE_TICKS = 200;

	/**
	 * Pre-warm the destination dimension for a hull that is <em>straddling</em> a cross-dimension
	 * portal: adds a PORTAL region ticket around the portal's destination point so the chunks
	 * there are loaded before {@link SubLevelCrossDimensionTransfer} fires.
	 *
	 * <p>Re-issued only after {@link #PREWARM_REISSUE_TICKS}, so a hull lingering in the doorway
	 * doesn't add it every tick.
	 */
	private static void mic$prewarmCrossDimArrival(ServerLevel level, ServerSubLevel subLevel) {
		UUID id = subLevel.getUniqueId();
		Long last = PREWARM_ISSUED.get(id);
		long now = level.getGameTime();
		if (last != null && now - last < PREWARM_REISSUE_TICKS) {
			return;
		}
		for (SubLevelGhostCollision.Doorway doorway : SubLevelGhostCollision.straddledDoorways(subLevel)) {
			Portal portal = doorway.portal();
			if (portal == null || portal.getDestDim() == level.dimension()) {
				continue;
			}
			ServerLevel dest = level.getServer().getLevel(portal.getDestDim());
			if (dest == null) {
				continue;
			}
			BlockPos center = BlockPos.containing(portal.getDestPos());
			dest.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(center), 3, center);
			PREWARM_ISSUED.put(id, now);
			if (last == null) { // first issue for this sub-level - note it without spamming every re-issue
				ImmersivePortalsSablePatch.LOGGER.info(
					"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] pre-warming {} around {} for sub-level {}'s crossing (portal chunk ticket).",
					portal.getDestDim().location(), center.toShortString(), id);
			}
			// Bound the map's growth: a sub-level that despawns without transferring would otherwise linger.
			if (PREWARM_ISSUED.size() > 256) {
				PREWARM_ISSUED.values().removeIf(t -> now - t > 20L * 60L * 10L);
			}
		}
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(SubLevelPortalTransit::onPostPhysicsTick);
		// Drop per-sub-level transit and ghost-collision state on server stop, so a later
		// load doesn't inherit stale budgets or latches.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
			DEPTH_RETURN_BUDGET.clear();
			FULL_PASSAGE_BUDGET.clear();
			PREWARM_ISSUED.clear();
			APERTURE_MISS_LOGGED.clear();
			SLOW_CROSSING_LOGGED.clear();
			SubLevelDriveSignals.clearAll();
			SubLevelTransitAnchors.clearAllServerState();
			SubLevelGhostCollision.clearLatches(false);
			AeronauticsLiftTrim.clear();
		});
		ImmersivePortalsSablePatch.EVENTS.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level portal transit enabled - vehicles can now drive through portals.");
	}

	private static void onPostPhysicsTick(ForgeSablePostPhysicsTickEvent event) {
		SubLevelPhysicsSystem physicsSystem = event.getPhysicsSystem();
		ServerLevel level = physicsSystem.getLevel();
		ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
		if (container == null) {
			return;
		}
		// Snapshot: a transit may change the container, so never iterate the live collection.
		for (ServerSubLevel subLevel : List.copyOf(container.getAllSubLevels())) {
			if (subLevel.isRemoved()) continue;
			try {
				SubLevelTransitAnchors.ensureSeedsLoaded(subLevel);
				SubLevelGhostCollision.hasPickAppearances(subLevel);
				checkSubLevel(level, container, physicsSystem, subLevel);
			} catch (Exception e) {
				ImmersivePortalsSablePatch.LOGGER.error(
					"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] portal transit check failed for sub-level {}",
					subLevel, e);
			}
		}
	}

	private static void checkSubLevel(ServerLevel level, ServerSubLevelContainer container, SubLevelPhysicsSystem physicsSystem, ServerSubLevel subLevel) {
		TransitState state = STATES.computeIfAbsent(subLevel, s -> new TransitState());
		Vec3 pivot = JOMLConversion.toMojang(subLevel.logicalPose().position());
		Vec3 lastPivot = state.lastPivot;
		state.lastPivot = pivot;

		mic$prewarmCrossDimArrival(level, subLevel);
		// The full-passage backstop needs no previous pivot: it is driven by the hull's corners,
		// not by a crossing segment.
		if (level.getGameTime() >= state.cooldownUntilGameTime
			&& checkFullPassage(level, container, physicsSystem, subLevel, state)) {
			return;
		}
		// Without displacement since the previous tick no plane can have been crossed.
		if (lastPivot == null || lastPivot.distanceToSqr(pivot) < 1.0e-12) {
			return;
		}
		if (level.getGameTime() < state.cooldownUntilGameTime) {
			return;
		}

		Portal portal = null;
		if (state.arrivalFrame != null && state.arrivalPivot != null) {
			double departed = state.arrivalExitDir == null
				? pivot.distanceTo(state.arrivalPivot)
				: pivot.subtract(state.arrivalPivot).dot(state.arrivalExitDir);
			if (departed > ARRIVAL_CLEARANCE) {
				// Cleared the arrival frame: forget it and its pull-back budget.
				state.arrivalFrame = null;
				state.arrivalPivot = null;
				state.arrivalExitDir = null;
				state.arrivalReturnFace = null;
				DEPTH_RETURN_BUDGET.remove(subLevel.getUniqueId());
			} else {
				// Still near the arrival frame: a pivot pulled back behind its face is a return crossing.
				portal = findReturnFaceBehind(level, subLevel, state, pivot);
			}
		}
		boolean pullBack = portal != null;
		if (portal == null) {
			portal = findCrossedPortal(level, subLevel, lastPivot, pivot, state.arrivalFrame);
		}
		if (portal == null) {
			return;
		}
		double speed = traversalSpeed(physicsSystem, subLevel, portal);
		double required = pullBack ? MIN_PULLBACK_SPEED : MIN_CROSSING_SPEED;
		if (level.getGameTime() < state.arrivalGraceUntilGameTime) {
			required = Math.max(required, ARRIVAL_GRACE_SPEED);
		}
		if (speed < required) {
			if (!SubLevelDriveSignals.isActivelyDriven(level, subLevel)) {
				Long lastLogged = SLOW_CROSSING_LOGGED.get(subLevel.getUniqueId());
				if (lastLogged == null || level.getGameTime() - lastLogged > 100L) {
					SLOW_CROSSING_LOGGED.put(subLevel.getUniqueId(), level.getGameTime());
					ImmersivePortalsSablePatch.LOGGER.info(
						"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} drifted across portal {}'s plane at {} b/s (< {} required{}) - staying put. A parked hull crosses only when actually driven through.",
						subLevel.getUniqueId(), portal.getUUID(), String.format("%.2f", speed),
						required, pullBack ? ", pull-back" : "");
				}
				return;
			}
			ImmersivePortalsSablePatch.LOGGER.info(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} crossed portal {}'s plane at {} b/s (under the {} b/s bar) - accepted, the hull is actively driven (staff-held or player aboard).",
				subLevel.getUniqueId(), portal.getUUID(), String.format("%.2f", speed), required);
		}
		transitThrough(level, container, physicsSystem, subLevel, portal, state);
	}

	/**
	 * The full-passage backstop: once a hull sits wholly past one of its recorded crossing
	 * planes ({@link SubLevelTransitAnchors#anchoredDoorwaysFullyPassed}) for
	 * {@link #FULL_PASSAGE_SUSTAIN_TICKS}, with a lateral overlap of the frame (now or latched
	 * earlier in the run, see {@link TransitState#fullPassageLateralOk}), the transfer commits
	 * through the portal found at that plane. Commits are rate-limited per sub-level.
	 */
	private static boolean checkFullPassage(
		ServerLevel level,
		ServerSubLevelContainer container,
		SubLevelPhysicsSystem physicsSystem,
		ServerSubLevel subLevel,
		TransitState state
	) {
		// Throttled after a failed portal lookup.
		if (level.getGameTime() < state.fullPassageRetryAfterGameTime) {
			return false;
		}
		UUID hullId = subLevel.getUniqueId();
		if (!SubLevelTransitAnchors.hasRecordedAnchors(hullId)) {
			state.fullPassagePlanePoint = null;
			state.fullPassageLateralOk = false;
			return false;
		}
		Vector3d[] corners = SubLevelGhostCollision.posedCorners(subLevel);
		if (corners == null) {
			state.fullPassagePlanePoint = null;
			state.fullPassageLateralOk = false;
			return false;
		}
		// A pending candidate is kept at a smaller minimum depth than the one needed to start a run.
		double minDepth = state.fullPassagePlanePoint == null ? FULL_PASSAGE_MIN_DEPTH : 0.1;
		List<SubLevelTransitAnchors.AnchoredDoorway> passed = SubLevelTransitAnchors.anchoredDoorwaysFullyPassed(
			hullId, level.dimension(), corners, minDepth, FULL_PASSAGE_MAX_DEPTH);
		if (passed.isEmpty()) {
			state.fullPassagePlanePoint = null;
			state.fullPassageLateralOk = false;
			return false;
		}
		// Bind the pending candidate to a doorway near its plane point rather than by exact equality.
		SubLevelTransitAnchors.AnchoredDoorway doorway = null;
		if (state.fullPassagePlanePoint != null) {
			for (SubLevelTransitAnchors.AnchoredDoorway candidate : passed) {
				if (candidate.point().distanceToSqr(state.fullPassagePlanePoint) < 1.0) {
					doorway = candidate;
					break;
				}
			}
		}
		long now = level.getGameTime();
		if (doorway == null) {
			// Start a run on the first plane every corner is at least the minimum depth past.
			SubLevelTransitAnchors.AnchoredDoorway entry = null;
			for (SubLevelTransitAnchors.AnchoredDoorway candidate : passed) {
				double max = -Double.MAX_VALUE;
				for (Vector3d corner : corners) {
					max = Math.max(max,
						(corner.x - candidate.point().x) * candidate.keep().x
							+ (corner.y - candidate.point().y) * candidate.keep().y
							+ (corner.z - candidate.point().z) * candidate.keep().z);
				}
				if (max < -FULL_PASSAGE_MIN_DEPTH) {
					entry = candidate;
					break;
				}
			}
			if (entry == null) {
				state.fullPassagePlanePoint = null;
				state.fullPassageLateralOk = false;
				return false;
			}
			state.fullPassagePlanePoint = entry.point();
			state.fullPassageSinceGameTime = now;
			state.fullPassageLateralOk = entry.hasRect() && entry.lateralOverlaps(corners, FULL_PASSAGE_LATERAL_SLACK);
			return false;
		}
		if (!state.fullPassageLateralOk && doorway.hasRect()
			&& doorway.lateralOverlaps(corners, FULL_PASSAGE_LATERAL_SLACK)) {
			state.fullPassageLateralOk = true;
		}
		if (now - state.fullPassageSinceGameTime < FULL_PASSAGE_SUSTAIN_TICKS) {
			return false;
		}
		// During the arrival grace only an actively driven hull commits.
		boolean driven = SubLevelDriveSignals.isActivelyDriven(level, subLevel);
		if (!driven && now < state.arrivalGraceUntilGameTime) {
			return false;
		}
		long[] budget = FULL_PASSAGE_BUDGET.get(hullId);
		if (budget != null) {
			if (now - budget[0] >= DEPTH_RETURN_DECAY_TICKS) budget[1] = 0L;
			if (now - budget[0] < DEPTH_RETURN_SPACING_TICKS || budget[1] >= DEPTH_RETURN_MAX_CONSECUTIVE) {
				return false;
			}
		}
		Portal passedPortal = findPortalAtAnchoredPlane(level, subLevel, state, doorway, corners);
		if (passedPortal == null) {
			state.fullPassageRetryAfterGameTime = now + 100L;
			ImmersivePortalsSablePatch.LOGGER.info(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} sits wholly past a recorded crossing plane at {} but no usable portal resolves there (witness and queries either empty or disqualified) - the commit waits.",
				hullId, doorway.point());
			return false;
		}
		long[] spent = FULL_PASSAGE_BUDGET.computeIfAbsent(hullId, k -> new long[]{0L, 0L});
		spent[0] = now;
		spent[1] += 1L;
		if (FULL_PASSAGE_BUDGET.size() > 256) {
			FULL_PASSAGE_BUDGET.values().removeIf(b -> now - b[0] > 12000L);
		}
		double witnessDepth = Double.MAX_VALUE;
		for (Vector3d corner : corners) {
			witnessDepth = Math.min(witnessDepth,
				-((corner.x - doorway.point().x) * doorway.keep().x
					+ (corner.y - doorway.point().y) * doorway.keep().y
					+ (corner.z - doorway.point().z) * doorway.keep().z));
		}
		ImmersivePortalsSablePatch.LOGGER.info(
			"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} sits wholly {}..{} block(s) past portal {}'s plane with the crossing never committed (a speed gate held it, or the sweep missed the tick) - committing the transfer now ({}/{} before a real departure is required{}).",
			hullId, String.format(Locale.ROOT, "%.2f", witnessDepth),
			String.format(Locale.ROOT, "%.2f", FULL_PASSAGE_MAX_DEPTH), passedPortal.getUUID(),
			spent[1], DEPTH_RETURN_MAX_CONSECUTIVE, driven ? ", actively driven" : "");
		state.fullPassagePlanePoint = null;
		state.fullPassageLateralOk = false;
		transitThrough(level, container, physicsSystem, subLevel, passedPortal, state);
		return true;
	}

	/**
	 * Finds the portal at a recorded crossing plane: the portal remembered for that plane
	 * first, then portals found around the plane point.
	 */
	private static Portal findPortalAtAnchoredPlane(
		ServerLevel level,
		ServerSubLevel subLevel,
		TransitState state,
		SubLevelTransitAnchors.AnchoredDoorway doorway,
		Vector3d[] corners
	) {
		Portal remembered = SubLevelTransitAnchors.rememberedPortalAt(subLevel.getUniqueId(), level.dimension(),
			doorway.point(), doorway.keep(), false);
		if (remembered != null && fullPassagePortalQualifies(level, state, doorway, corners, remembered, true)) {
			return remembered;
		}
		AABB searchBox = new AABB(doorway.point(), doorway.point()).inflate(4.0);
		List<Portal> candidates = McHelper.findEntitiesByBox(Portal.class, level, searchBox, 32.0, p -> true);
		for (Portal globalPortal : GlobalPortalStorage.getGlobalPortals(level)) {
			if (globalPortal.getBoundingBox().intersects(searchBox)) {
				candidates.add(globalPortal);
			}
		}
		candidates.addAll(level.getEntitiesOfClass(Portal.class, searchBox, p -> !candidates.contains(p)));
		for (Portal portal : candidates) {
			if (fullPassagePortalQualifies(level, state, doorway, corners, portal, false)) {
				return portal;
			}
		}
		if (PROBE) {
			StringBuilder why = new StringBuilder();
			why.append("remembered=")
				.append(remembered == null ? "null"
					: remembered.getUUID() + " rejected("
						+ mic$disqualifyReason(level, state, doorway, corners, remembered, true) + ")");
			why.append(", candidates=").append(candidates.size());
			for (Portal portal : candidates) {
				why.append(" [").append(portal.getUUID()).append(": ")
					.append(mic$disqualifyReason(level, state, doorway, corners, portal, false)).append(']');
			}
			ImmersivePortalsSablePatch.LOGGER.info(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] full-passage probe: hull {} plane {} -> no portal. {}",
				subLevel.getUniqueId(), doorway.point(), why);
		}
		return null;
	}

	/** Probe-mode description of why {@link #fullPassagePortalQualifies} rejects a portal. */
	private static String mic$disqualifyReason(
		ServerLevel level,
		TransitState state,
		SubLevelTransitAnchors.AnchoredDoorway doorway,
		Vector3d[] corners,
		Portal portal,
		boolean rememberedWitness
	) {
		if (!isTransitablePortal(level, portal)) {
			return "not transitable";
		}
		double alignment = portal.getNormal().dot(doorway.keep());
		if (rememberedWitness ? Math.abs(alignment) < 0.9 : alignment < 0.9) {
			return "normal misaligned (" + String.format(Locale.ROOT, "%.2f", alignment) + ")";
		}
		if (Math.abs(portal.getOriginPos().subtract(doorway.point()).dot(doorway.keep())) > 0.5) {
			return "different plane";
		}
		if (state.arrivalFrame != null && portal.getOriginPos().distanceToSqr(state.arrivalFrame) < ARRIVAL_FRAME_RADIUS_SQ) {
			return "arrival frame";
		}
		if (!state.fullPassageLateralOk && !SubLevelGhostCollision.lateralOverlap(portal, corners, FULL_PASSAGE_LATERAL_SLACK)) {
			Vec3 origin = portal.getOriginPos();
			Vec3 axisW = portal.getAxisW();
			Vec3 axisH = portal.getAxisH();
			double minW = Double.MAX_VALUE;
			double maxW = -Double.MAX_VALUE;
			double minH = Double.MAX_VALUE;
			double maxH = -Double.MAX_VALUE;
			for (Vector3d corner : corners) {
				double ox = corner.x - origin.x;
				double oy = corner.y - origin.y;
				double oz = corner.z - origin.z;
				double w = ox * axisW.x + oy * axisW.y + oz * axisW.z;
				double h = ox * axisH.x + oy * axisH.y + oz * axisH.z;
				minW = Math.min(minW, w);
				maxW = Math.max(maxW, w);
				minH = Math.min(minH, h);
				maxH = Math.max(maxH, h);
			}
			return String.format(Locale.ROOT,
				"no lateral overlap now and none latched at entry (w %.2f..%.2f vs +-%.2f, h %.2f..%.2f vs +-%.2f, slack %.2f, origin %s)",
				minW, maxW, portal.getWidth() / 2.0, minH, maxH, portal.getHeight() / 2.0,
				FULL_PASSAGE_LATERAL_SLACK, origin);
		}
		return "qualifies?!";
	}

	/**
	 * Whether {@code portal} is usable for a full-passage commit at {@code doorway}'s plane. A
	 * remembered witness may face either way along the plane normal; other candidates must
	 * face along it.
	 */
	private static boolean fullPassagePortalQualifies(
		ServerLevel level,
		TransitState state,
		SubLevelTransitAnchors.AnchoredDoorway doorway,
		Vector3d[] corners,
		Portal portal,
		boolean rememberedWitness
	) {
		if (!isTransitablePortal(level, portal)) {
			return false;
		}
		double alignment = portal.getNormal().dot(doorway.keep());
		if (rememberedWitness ? Math.abs(alignment) < 0.9 : alignment < 0.9) {
			return false;
		}
		if (Math.abs(portal.getOriginPos().subtract(doorway.point()).dot(doorway.keep())) > 0.5) {
			return false;
		}
		if (state.arrivalFrame != null && portal.getOriginPos().distanceToSqr(state.arrivalFrame) < ARRIVAL_FRAME_RADIUS_SQ) {
			return false;
		}
		return state.fullPassageLateralOk || SubLevelGhostCollision.lateralOverlap(portal, corners, FULL_PASSAGE_LATERAL_SLACK);
	}

	/**
	 * Speed of the body into the portal (against its normal), in blocks/second.
	 * {@link Double#MAX_VALUE} when the velocity can't be read, so the speed gate never blocks then.
	 */
	private static double traversalSpeed(SubLevelPhysicsSystem physicsSystem, ServerSubLevel subLevel, Portal portal) {
		try {
			RigidBodyHandle body = physicsSystem.getPhysicsHandle(subLevel);
			if (body == null) {
				return Double.MAX_VALUE;
			}
			Vector3d velocity = body.getLinearVelocity(new Vector3d());
			if (!velocity.isFinite()) {
				return Double.MAX_VALUE;
			}
			Vec3 normal = portal.getNormal();
			return -(velocity.x * normal.x + velocity.y * normal.y + velocity.z * normal.z);
		} catch (Throwable t) {
			return Double.MAX_VALUE;
		}
	}

	/**
	 * Crossing point of the pivot segment with the portal's plane when the pivot missed the
	 * opening but the hull's cross-section overlaps the aperture; {@code null} otherwise.
	 */
	private static Vec3 mic$doorwayCrossing(ServerSubLevel subLevel, Portal portal, Vec3 from, Vec3 to) {
		double dFrom = from.subtract(portal.getOriginPos()).dot(portal.getNormal());
		double dTo = to.subtract(portal.getOriginPos()).dot(portal.getNormal());
		if (dFrom > 0.0 && dTo <= 0.0) {
			Vector3d[] corners = SubLevelGhostCollision.posedCorners(subLevel);
			if (corners == null) {
				return null;
			}
			if (!PortalApertureCrossSection.overlapsAperture(portal, corners, 0.0, 0.05)) {
				return null;
			}
			double t = dFrom / (dFrom - dTo);
			Vec3 crossing = from.add(to.subtract(from).scale(t));
			ImmersivePortalsSablePatch.LOGGER.info(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} is through portal {}'s doorway with its pivot past the opening's edge - transiting on the hull's aperture overlap.",
				subLevel.getUniqueId(), portal.getUUID());
			return crossing;
		}
		return null;
	}

	/** Last game time an outside-aperture plane crossing was logged, per sub-level. */
	private static final Map<UUID, Long> APERTURE_MISS_LOGGED = new HashMap<>();
	/** Crossing cooldown (ticks) after a failed cross-dimension transfer. */
	private static final int TRANSFER_FAILURE_COOLDOWN_TICKS = 100;

	/** Logs (rate-limited) a pivot crossing of the portal's plane near but outside its aperture. */
	private static void mic$notePlaneMissOutsideAperture(ServerSubLevel subLevel, Portal portal, Vec3 from, Vec3 to) {
		double dFrom = from.subtract(portal.getOriginPos()).dot(portal.getNormal());
		double dTo = to.subtract(portal.getOriginPos()).dot(portal.getNormal());
		if (!(dFrom > 0.0 && dTo <= 0.0)) {
			return;
		}
		double t = dFrom / (dFrom - dTo);
		Vec3 crossing = from.add(to.subtract(from).scale(t)).subtract(portal.getOriginPos());
		double w = Math.abs(crossing.dot(portal.getAxisW()));
		double h = Math.abs(crossing.dot(portal.getAxisH()));
		if (w > portal.getWidth() / 2.0 + 4.0 || h > portal.getHeight() / 2.0 + 4.0) {
			return;
		}
		long now = subLevel.getLevel().getGameTime();
		Long last = APERTURE_MISS_LOGGED.get(subLevel.getUniqueId());
		if (last != null && now - last < 100L) {
			return;
		}
		APERTURE_MISS_LOGGED.put(subLevel.getUniqueId(), now);
		if (APERTURE_MISS_LOGGED.size() > 256) {
			APERTURE_MISS_LOGGED.values().removeIf(stamp -> now - stamp > 12000L);
		}
		ImmersivePortalsSablePatch.LOGGER.info(
			"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} pivot crossed portal {}'s plane {} blocks OUTSIDE its {}x{} aperture - no transit (the rotation point must pass through the opening).",
			subLevel.getUniqueId(), portal.getUUID(),
			String.format(Locale.ROOT, "%.1f", Math.max(w - portal.getWidth() / 2.0, h - portal.getHeight() / 2.0)),
			portal.getWidth(), portal.getHeight());
	}

	private static void transitThrough(
		ServerLevel level,
		ServerSubLevelContainer container,
		SubLevelPhysicsSystem physicsSystem,
		ServerSubLevel subLevel,
		Portal portal,
		TransitState state
	) {
		if (portal.getDestDim() == level.dimension()) {
			teleportSameDimension(level, container, physicsSystem, subLevel, portal);
		} else {
			state.cooldownUntilGameTime = level.getGameTime() + COOLDOWN_TICKS;
			ImmersivePortalsSablePatch.LOGGER.info(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} crossed a cross-dimension portal to {} - transferring at end of tick.",
				subLevel, portal.getDestDim().location());
			ServerTaskList.of(level.getServer()).addTask(() -> {
				SubLevelCrossDimensionTransfer.transfer(subLevel, portal);
				return true;
			});
		}
	}

	/**
	 * Finds a face of the arrival frame that the pivot has been pulled back behind (between
	 * {@link #REVERSE_MIN_DEPTH} and {@link #REVERSE_MAX_DEPTH}), treating that as a deliberate
	 * return crossing. Limited by {@link #DEPTH_RETURN_BUDGET}.
	 */
	private static Portal findReturnFaceBehind(ServerLevel level, ServerSubLevel subLevel, TransitState state, Vec3 pivot) {
		if (state.arrivalExitDir != null
			&& -pivot.subtract(state.arrivalPivot).dot(state.arrivalExitDir) < REVERSE_MIN_BACKTRACK) {
			return null;
		}
		long now = level.getGameTime();
		long[] budget = DEPTH_RETURN_BUDGET.get(subLevel.getUniqueId());
		if (budget != null) {
			if (now - budget[0] >= DEPTH_RETURN_DECAY_TICKS) budget[1] = 0L;
			if (now - budget[0] < DEPTH_RETURN_SPACING_TICKS || budget[1] >= DEPTH_RETURN_MAX_CONSECUTIVE) {
				return null;
			}
		}
		AABB searchBox = new AABB(state.arrivalFrame, state.arrivalFrame).inflate(REVERSE_MAX_DEPTH);
		List<Portal> candidates = McHelper.findEntitiesByBox(Portal.class, level, searchBox, 32.0, p -> true);
		for (Portal globalPortal : GlobalPortalStorage.getGlobalPortals(level)) {
			if (globalPortal.getBoundingBox().intersects(searchBox)) {
				candidates.add(globalPortal);
			}
		}
		candidates.addAll(level.getEntitiesOfClass(Portal.class, searchBox, p -> !candidates.contains(p)));
		Portal witness = state.arrivalReturnFace == null ? null : state.arrivalReturnFace.get();
		if (witness != null && !witness.isRemoved() && witness.level() == level && !candidates.contains(witness)) {
			candidates.add(0, witness);
		}
		for (Portal portal : candidates) {
			if (!isTransitablePortal(level, portal)
				|| portal.getOriginPos().distanceToSqr(state.arrivalFrame) >= ARRIVAL_FRAME_RADIUS_SQ
				|| state.arrivalExitDir != null && portal.getNormal().dot(state.arrivalExitDir) <= 0.0) {
				continue;
			}
			Vec3 fromOrigin = pivot.subtract(portal.getOriginPos());
			double behind = -fromOrigin.dot(portal.getNormal());
			if (behind < REVERSE_MIN_DEPTH || behind > REVERSE_MAX_DEPTH) {
				continue;
			}
			// The pivot must not already have been behind this face at arrival.
			double behindAtArrival = -state.arrivalPivot.subtract(portal.getOriginPos()).dot(portal.getNormal());
			if (behindAtArrival > 0.25) {
				continue;
			}
			if (Math.abs(fromOrigin.dot(portal.getAxisW())) > portal.getWidth() / 2.0 + REVERSE_LATERAL_MARGIN
				|| Math.abs(fromOrigin.dot(portal.getAxisH())) > portal.getHeight() / 2.0 + REVERSE_LATERAL_MARGIN) {
				Vector3d[] corners = SubLevelGhostCollision.posedCorners(subLevel);
				if (corners == null || !SubLevelGhostCollision.lateralOverlap(portal, corners, REVERSE_LATERAL_MARGIN)) {
					continue;
				}
			}
			long[] spent = DEPTH_RETURN_BUDGET.computeIfAbsent(subLevel.getUniqueId(), id -> new long[]{0L, 0L});
			spent[0] = now;
			spent[1] += 1L;
			if (DEPTH_RETURN_BUDGET.size() > 256) {
				DEPTH_RETURN_BUDGET.values().removeIf(b -> now - b[0] > 12000L);
			}
			ImmersivePortalsSablePatch.LOGGER.info(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level pivot pulled {} block(s) back through the arrival frame's face {} - treating as a deliberate return crossing ({}/{} before a real departure is required).",
				String.format(Locale.ROOT, "%.2f", behind), portal.getUUID(), spent[1], DEPTH_RETURN_MAX_CONSECUTIVE);
			return portal;
		}
		return null;
	}

	/** The nearest transitable portal the pivot segment crossed, ignoring the arrival frame. */
	private static Portal findCrossedPortal(ServerLevel level, ServerSubLevel subLevel, Vec3 from, Vec3 to, Vec3 arrivalFrame) {
		AABB sweepBox = new AABB(from, to).inflate(1.0);
		List<Portal> candidates = McHelper.findEntitiesByBox(Portal.class, level, sweepBox, 32.0, p -> true);
		for (Portal globalPortal : GlobalPortalStorage.getGlobalPortals(level)) {
			if (globalPortal.getBoundingBox().intersects(sweepBox)) {
				candidates.add(globalPortal);
			}
		}
		Portal best = null;
		double bestDistSq = Double.MAX_VALUE;
		for (Portal portal : candidates) {
			if (!isTransitablePortal(level, portal)
				|| arrivalFrame != null && portal.getOriginPos().distanceToSqr(arrivalFrame) < ARRIVAL_FRAME_RADIUS_SQ) {
				continue;
			}
			Vec3 hit = portal.rayTrace(from, to);
			if (hit == null) {
				hit = mic$doorwayCrossing(subLevel, portal, from, to);
				if (hit == null) {
					mic$notePlaneMissOutsideAperture(subLevel, portal, from, to);
					continue;
				}
			}
			double distSq = hit.distanceToSqr(from);
			if (distSq < bestDistSq) {
				bestDistSq = distSq;
				best = portal;
			}
		}
		return best;
	}

	public static boolean isTransitablePortal(Level level, Portal portal) {
		if (!isRenderProjectablePortal(level, portal)) {
			return false;
		}
		return !SubLevelMountedPortals.isMounted(portal);
	}

	public static boolean isRenderProjectablePortal(Level level, Portal portal) {
		if (!portal.isPortalValid() || !portal.getTeleportable() || portal instanceof Mirror) {
			return false;
		}
		if (portal.specificPlayerId != null) {
			return false;
		}
		if (portal.hasScaling()) {
			return false;
		}
		if (portal.getTeleportChangesGravity()) {
			return false;
		}
		if (portal.getDestinationWorld() == null) {
			return false;
		}
		SableCompanion sable = SableCompanion.INSTANCE;
		// Neither end may lie inside Sable's plot grid.
		return !sable.isInPlotGrid(level, portal.getOriginPos())
			&& !sable.isInPlotGrid(portal.getDestinationWorld(), portal.getDestPos());
	}

	private static void teleportSameDimension(
		ServerLevel level,
		ServerSubLevelContainer container,
		SubLevelPhysicsSystem physicsSystem,
		ServerSubLevel subLevel,
		Portal portal
	) {
		Quaterniond rotation = toJoml(portal.getRotationD());
		List<Entity> riders = collectTrackingRiders(level, subLevel);
		double liftHeightBefore = AeronauticsBalloonTransferBridge.liftHeight(subLevel);
		transformPose(subLevel.logicalPose(), portal, rotation);
		transformPose((Pose3d) subLevel.lastPose(), portal, rotation);
		AeronauticsBalloonTransferBridge.settleSameDimension(subLevel, liftHeightBefore);

		RigidBodyHandle body = physicsSystem.getPhysicsHandle(subLevel);
		Vector3d linear = body.getLinearVelocity(new Vector3d());
		Vector3d angular = body.getAngularVelocity(new Vector3d());
		body.teleport(subLevel.logicalPose().position(), subLevel.logicalPose().orientation());
		// Rotate the velocities by the portal rotation, applied as deltas.
		Vector3d linearDelta = rotation.transform(new Vector3d(linear)).sub(linear);
		Vector3d angularDelta = rotation.transform(new Vector3d(angular)).sub(angular);
		body.addLinearAndAngularVelocity(linearDelta, angularDelta);
		rotation.transform(subLevel.latestLinearVelocity);
		rotation.transform(subLevel.latestAngularVelocity);
		subLevel.updateBoundingBox();
		subLevel.forceUpdateGlobalBounds();

		// On a two-way portal riders cross individually; on a one-way portal riders that haven't
		// crossed yet and would land on the moved deck are carried along.
		boolean biWay = hasReverseFace(portal);
		BoundingBox3dc landedBounds = subLevel.boundingBox();
		AABB landedDeck = new AABB(landedBounds.minX(), landedBounds.minY(), landedBounds.minZ(),
			landedBounds.maxX(), landedBounds.maxY(), landedBounds.maxZ()).inflate(RIDER_SEARCH_MARGIN);
		int carried = 0;
		int leftOnChain = 0;
		for (Entity rider : riders) {
			if (hasAlreadyCrossed(rider, portal) || biWay) {
				continue;
			}
			if (!landedDeck.contains(portal.transformPoint(rider.position()))) {
				leftOnChain++;
				continue;
			}
			carryRiderThroughPortal(rider, portal);
			carried++;
		}

		int teleportTick = container.trackingSystem().getInterpolationTick();
		SubLevelPortalTeleportPayload payload = new SubLevelPortalTeleportPayload(subLevel.getUniqueId(),
			level.dimension(), portal.getDestDim(), JOMLConversion.toJOML(portal.getOriginPos()),
			JOMLConversion.toJOML(portal.getDestPos()), rotation, portal.getScaling(),
			JOMLConversion.toJOML(portal.getNormal()), biWay, teleportTick);
		for (UUID playerId : subLevel.getTrackingPlayers()) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player != null) {
				PacketDistributor.sendToPlayer(player, payload);
			}
		}

		applyArrivalCooldown(subLevel, portal);
		ImmersivePortalsSablePatch.EVENTS.info(
			"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} teleported through portal {} (same dimension, {}; {} rider(s) near, {} carried, {} left standing on chain images).",
			subLevel, portal.getUUID(), biWay ? "two-way: riders cross individually" : "one-way",
			riders.size(), carried, leftOnChain);
	}

	static boolean hasReverseFace(Portal portal) {
		return findReverseFace(portal) != null;
	}

	/** The portal leading back from {@code portal}'s destination to its origin, if any. */
	static Portal findReverseFace(Portal portal) {
		try {
			Portal reverse = PortalManipulation.findReversePortal(portal);
			if (reverse != null) {
				return reverse;
			}
		} catch (Exception e) {
			// fall back to the global portal search below
		}
		Level destWorld = portal.getDestinationWorld();
		if (destWorld == null) {
			return null;
		}
		for (Portal candidate : GlobalPortalStorage.getGlobalPortals(destWorld)) {
			if (candidate.getOriginPos().distanceToSqr(portal.getDestPos()) < 0.5
				&& candidate.getDestPos().distanceToSqr(portal.getOriginPos()) < 0.5) {
				return candidate;
			}
		}
		return null;
	}

	/** Whether the rider is already behind the portal or already past its destination plane. */
	static boolean hasAlreadyCrossed(Entity rider, Portal portal) {
		Vec3 anchor = rider instanceof Player ? McHelper.getEyePos(rider) : rider.position();
		if (!portal.isInFrontOfPortal(anchor)) {
			return true;
		}
		Vec3 exit = portal.transformLocalVecNonScale(portal.getNormal().scale(-1.0));
		return anchor.subtract(portal.getDestPos()).dot(exit) > -0.5;
	}

	/** Entities near the sub-level (and any player) that ride or track it without being contained in a sub-level. */
	static List<Entity> collectTrackingRiders(ServerLevel level, ServerSubLevel subLevel) {
		SableCompanion sable = SableCompanion.INSTANCE;
		BoundingBox3dc bounds = subLevel.boundingBox();
		AABB worldBounds = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
			bounds.maxX(), bounds.maxY(), bounds.maxZ()).inflate(RIDER_SEARCH_MARGIN);
		List<Entity> riders = new ArrayList<>(level.getEntities((Entity) null, worldBounds,
			e -> sable.getContaining(e) == null && sable.getTrackingOrVehicleSubLevel(e) == subLevel));
		for (ServerPlayer player : level.players()) {
			if (!riders.contains(player) && sable.getContaining(player) == null
				&& sable.getTrackingOrVehicleSubLevel(player) == subLevel) {
				riders.add(player);
			}
		}
		return riders;
	}

	private static void carryRiderThroughPortal(Entity rider, Portal portal) {
		Vec3 newEyePos = portal.transformPoint(McHelper.getEyePos(rider));
		Vec3 newLastTickEyePos = portal.transformPoint(McHelper.getLastTickEyePos(rider));
		McHelper.setEyePos(rider, newEyePos, newLastTickEyePos);
		McHelper.updateBoundingBox(rider);
		rider.setDeltaMovement(portal.transformLocalVec(rider.getDeltaMovement()));
		if (rider instanceof ServerPlayer player) {
			player.connection.resetPosition();
		}
	}

	static void transformPose(Pose3d pose, Portal portal, Quaterniond rotation) {
		Vec3 newPosition = portal.transformPoint(JOMLConversion.toMojang(pose.position()));
		pose.position().set(newPosition.x, newPosition.y, newPosition.z);
		rotation.mul(pose.orientation(), pose.orientation()).normalize();
	}

	static Quaterniond toJoml(DQuaternion rotation) {
		return new Quaterniond(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW());
	}

	static void applyTransferFailureCooldown(ServerSubLevel subLevel) {
		if (subLevel.getLevel() instanceof ServerLevel level) {
			TransitState state = STATES.computeIfAbsent(subLevel, s -> new TransitState());
			state.cooldownUntilGameTime = level.getGameTime() + TRANSFER_FAILURE_COOLDOWN_TICKS;
		}
	}

	/** Sets up the cooldown, arrival grace and arrival frame for a sub-level that arrived through {@code portal}. */
	static void applyArrivalCooldown(ServerSubLevel subLevel, Portal portal) {
		TransitState state = STATES.computeIfAbsent(subLevel, s -> new TransitState());
		state.lastPivot = JOMLConversion.toMojang(subLevel.logicalPose().position());
		state.cooldownUntilGameTime = subLevel.getLevel().getGameTime() + COOLDOWN_TICKS;
		state.arrivalGraceUntilGameTime = subLevel.getLevel().getGameTime() + ARRIVAL_GRACE_TICKS;
		state.arrivalFrame = portal.getDestPos();
		state.arrivalPivot = state.lastPivot;
		state.arrivalExitDir = portal.transformLocalVecNonScale(portal.getNormal().scale(-1.0)).normalize();
		Portal reverse = findReverseFace(portal);
		state.arrivalReturnFace = reverse == null ? null : new WeakReference<>(reverse);
	}
}
