package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.aeronautics.AeronauticsBalloonTransferBridge;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.simulated.SimulatedStaffTransferBridge;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.JOMLConversion;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

import qouteall.imm_ptl.core.McHelper;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Moves a sub-level through a portal into another dimension: the hull is
 * serialized, its plot sections are remapped to the destination's build height,
 * it is loaded into a free plot slot in the destination, its arrival pose is
 * fitted to the destination frame and terrain, the entities aboard and the
 * non-player riders tracking it are carried along, and the source copy is
 * removed.
 */
final class SubLevelCrossDimensionTransfer {
	// Margin around the plot bounds when collecting the entities the hull contains.
	private static final double CONTAINED_SEARCH_MARGIN = 16.0;
	// A carried rider whose feet sit within this of the arrived hull's bounds
	// counts as standing on its deck.
	private static final double DECK_LANDING_MARGIN = 2.0;
	// An arrival inside the destination's collision geometry is moved clear of
	// it: at each step a shove along the portal's exit direction (up to
	// MAX_CLEARANCE_FORWARD) is tried before a lift (up to MAX_CLEARANCE_LIFT).
	private static final double MAX_CLEARANCE_LIFT = 32.0;
	private static final double MAX_CLEARANCE_FORWARD = 8.0;
	private static final double CLEARANCE_STEP = 0.5;

	private SubLevelCrossDimensionTransfer() {}

	static void transfer(ServerSubLevel subLevel, Portal portal) {
		ServerLevel source = subLevel.getLevel();
		if (subLevel.isRemoved() || !portal.isPortalValid()) {
			return;
		}
		if (!(portal.getDestinationWorld() instanceof ServerLevel destination)) {
			return;
		}
		ServerSubLevelContainer sourceContainer = SubLevelContainer.getContainer(source);
		ServerSubLevelContainer destinationContainer = SubLevelContainer.getContainer(destination);
		if (sourceContainer == null || destinationContainer == null) {
			return;
		}
		// A hull linked to other sub-levels cannot cross on its own, so it stays
		// where it is.
		var linkedChain = SubLevelHelper.getLoadingDependencyChain(subLevel);
		if (linkedChain.size() > 1) {
			ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} is linked to {} other sub-level(s) and cannot cross into another dimension.", subLevel, linkedChain.size() - 1);
			return;
		}
		long grabBegan = System.nanoTime();
		SubLevelData data = SubLevelSerializer.toData(subLevel, List.of());
		long grabbed = System.nanoTime();
		int deltaY = remapPlotSectionsForDestination(data.fullTag(), source, destination);
		if (!hasAnySection(data.fullTag())) {
			// Every section was dropped by the remap; refuse instead of loading an
			// empty sub-level into the destination.
			ImmersivePortalsSablePatch.LOGGER.warn(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cannot transfer sub-level {} to {}: no chunk section survived the world-height remap. The vehicle stays in {}.",
				subLevel, destination.dimension().location(), source.dimension().location());
			SubLevelPortalTransit.applyTransferFailureCooldown(subLevel);
			notifyTransferFailure(source, subLevel, destination);
			return;
		}
		// Captured from the source body; the destination body gets it, rotated,
		// once loaded.
		SubLevelPhysicsSystem sourcePhysics = sourceContainer.physicsSystem();
		RigidBodyHandle sourceBody = sourcePhysics.getPhysicsHandle(subLevel);
		Vector3d linearVelocity = sourceBody.getLinearVelocity(new Vector3d());
		Vector3d angularVelocity = sourceBody.getAngularVelocity(new Vector3d());
		// Entities aboard the hull and riders tracking it are carried along.
		List<Entity> containedEntities = collectContainedEntities(source, subLevel);
		List<Entity> trackingRiders = SubLevelPortalTransit.collectTrackingRiders(source, subLevel);
		// The plot slot the data carries may be taken in the destination, so a
		// collision-free one is chosen and the data relocated to it.
		CompoundTag plotTag = data.fullTag().getCompound("plot");
		SubLevelSlotRelocation.Slot slot = SubLevelSlotRelocation.chooseCollisionFree(
			source.getServer(), sourceContainer, destinationContainer, plotTag);
		if (slot == null) {
			ImmersivePortalsSablePatch.LOGGER.warn(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cannot transfer sub-level {} to {}: every plot slot there is occupied. The vehicle stays in {}.",
				subLevel, destination.dimension().location(), source.dimension().location());
			SubLevelPortalTransit.applyTransferFailureCooldown(subLevel);
			notifyTransferFailure(source, subLevel, destination);
			return;
		}
		Vec3 containedDelta = new Vec3(slot.blockDeltaX(), deltaY, slot.blockDeltaZ());
		if (slot.isRelocation()) {
			SubLevelSlotRelocation.logRelocation(String.valueOf(subLevel), SubLevelSlotRelocation.describe(slot, plotTag));
			SubLevelSlotRelocation.apply(data.fullTag(), slot);
		}
		// Loaded synchronously; each phase is timed for the summary log.
		long loadBegan = System.nanoTime();
		ServerSubLevel transferred = SubLevelSerializer.fullyLoad(destination, data);
		long loaded = System.nanoTime();
		if (transferred == null) {
			ImmersivePortalsSablePatch.LOGGER.warn(
				"[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cannot transfer sub-level {} to {}: loading into plot slot ({}, {}) failed. The vehicle stays in {}.",
				subLevel, destination.dimension().location(), slot.x(), slot.z(), source.dimension().location());
			SubLevelPortalTransit.applyTransferFailureCooldown(subLevel);
			notifyTransferFailure(source, subLevel, destination);
			return;
		}
		Quaterniond rotation = SubLevelPortalTransit.toJoml(portal.getRotationD());
		Vector3d poseBeforeTransform = new Vector3d(transferred.logicalPose().position());
		SubLevelPortalTransit.transformPose(transferred.logicalPose(), portal, rotation);
		SimulatedStaffTransferBridge.migrateLocks(source, subLevel, transferred);
		// Balloon registrations move with the hull, shifted by the same slot and
		// height delta.
		AeronauticsBalloonTransferBridge.carryBalloons(source, subLevel, destination, slot.blockDeltaX(), deltaY, slot.blockDeltaZ());
		// With mismatched frame sizes the mapped pose can fall outside the
		// destination frame; clamp it into the reverse face's aperture.
		Vec3 clampShift = Vec3.ZERO;
		Portal reverseFace = SubLevelPortalTransit.findReverseFace(portal);
		if (reverseFace != null) {
			Vector3d pivot = transferred.logicalPose().position();
			Vec3 offset = new Vec3(pivot.x, pivot.y, pivot.z).subtract(reverseFace.getOriginPos());
			double w = offset.dot(reverseFace.getAxisW());
			double h = offset.dot(reverseFace.getAxisH());
			// Held half a block inside the edges.
			double halfW = Math.max(0.0, reverseFace.getWidth() / 2.0 - 0.5);
			double halfH = Math.max(0.0, reverseFace.getHeight() / 2.0 - 0.5);
			double clampedW = Math.clamp(w, -halfW, halfW);
			double clampedH = Math.clamp(h, -halfH, halfH);
			if (clampedW != w || clampedH != h) {
				clampShift = reverseFace.getAxisW().scale(clampedW - w).add(reverseFace.getAxisH().scale(clampedH - h));
				pivot.add(clampShift.x, clampShift.y, clampShift.z);
				ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cross-dimension arrival of {} mapped outside the destination frame's aperture (mismatched frame sizes) - shifted {} blocks into it.",
					transferred.getUniqueId(), String.format("%.1f", clampShift.length()));
			}
		}
		// Independent of the clamp above: a hull that arrived inside terrain is
		// moved clear of it.
		Vec3 exitDir = portal.transformLocalVecNonScale(portal.getNormal().scale(-1)).normalize();
		Vec3 arrivalClear = clearanceShift(destination, transferred, exitDir);
		if (arrivalClear.lengthSqr() > 0) {
			transferred.logicalPose().position().add(arrivalClear.x, arrivalClear.y, arrivalClear.z);
			ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cross-dimension arrival of {} was inside terrain - shifted {} blocks clear ({}).",
				transferred.getUniqueId(), String.format("%.1f", arrivalClear.length()), Math.abs(arrivalClear.y) > Math.max(Math.abs(arrivalClear.x), Math.abs(arrivalClear.z)) ? "lifted" : "along the exit direction");
		}
		// Both shifts are applied to the carried riders as well.
		Vec3 arrivalAdjustment = clampShift.add(arrivalClear);
		long arrivalFitted = System.nanoTime();
		// The last pose is set to the fitted arrival pose too.
		transferred.updateLastPose();
		ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cross-dimension transfer of {}: portal origin {} dest {} ({}), pose {} -> {}.",
			transferred.getUniqueId(), portal.getOriginPos(), portal.getDestPos(), destination.dimension().location(), poseBeforeTransform, transferred.logicalPose().position());
		SubLevelPhysicsSystem destinationPhysics = destinationContainer.physicsSystem();
		destinationPhysics.getPipeline().teleport(transferred, transferred.logicalPose().position(), transferred.logicalPose().orientation());
		destinationPhysics.getPipeline().resetVelocity(transferred);
		destinationPhysics.getPipeline().addLinearAndAngularVelocity(transferred,
			rotation.transform(new Vector3d(linearVelocity)),
			rotation.transform(new Vector3d(angularVelocity)));
		// The cached velocities are rotated into the destination frame as well.
		rotation.transform(linearVelocity, transferred.latestLinearVelocity);
		rotation.transform(angularVelocity, transferred.latestAngularVelocity);
		transferred.updateBoundingBox();
		transferred.forceUpdateGlobalBounds();
		SubLevelPortalTransit.applyArrivalCooldown(transferred, portal);
		SubLevelArrivalForces.arm(transferred);
		AeronauticsBalloonTransferBridge.settleArrival(source, subLevel, transferred, slot.blockDeltaX(), deltaY, slot.blockDeltaZ());
		int carried = 0;
		ServerTeleportationManager teleportation = ServerTeleportationManager.of(source.getServer());
		for (Entity contained : containedEntities) {
			if (!contained.isPassenger()) {
				carried += moveContainedStack(teleportation, contained, destination, containedDelta);
			}
		}
		boolean destinationHasReturnFace = SubLevelPortalTransit.hasReverseFace(portal);
		for (Entity rider : trackingRiders) {
			if (rider instanceof ServerPlayer player) {
				// Players stay in the source world, tracking the new copy; they
				// cross on their own.
				ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] leaving player {} in {} at {} - they cross when they cross; the deck under them is the departing copy's ghost.",
					player.getScoreboardName(), source.dimension().location(), player.position());
				((EntityMovementExtension) player).sable$setTrackingSubLevel(transferred);
			} else {
				moveTrackingRider(teleportation, rider, destination, portal, transferred, destinationHasReturnFace, arrivalAdjustment);
				carried++;
			}
		}
		// Online players watching the departing hull also watch the arrived one.
		for (java.util.UUID watcher : subLevel.getTrackingPlayers()) {
			if (source.getServer().getPlayerList().getPlayer(watcher) != null && !transferred.getTrackingPlayers().contains(watcher)) {
				transferred.getTrackingPlayers().add(watcher);
			}
		}
		// Everyone tracking either copy is told about the crossing.
		SubLevelPortalTeleportPayload announcement = new SubLevelPortalTeleportPayload(
			transferred.getUniqueId(), source.dimension(), destination.dimension(),
			JOMLConversion.toJOML(portal.getOriginPos()), JOMLConversion.toJOML(portal.getDestPos()),
			SubLevelPortalTransit.toJoml(portal.getRotationD()), portal.getScaling(),
			JOMLConversion.toJOML(portal.getNormal()), destinationHasReturnFace, 0);
		Set<java.util.UUID> announceTo = new HashSet<>(subLevel.getTrackingPlayers());
		announceTo.addAll(transferred.getTrackingPlayers());
		for (java.util.UUID playerId : announceTo) {
			ServerPlayer player = source.getServer().getPlayerList().getPlayer(playerId);
			if (player != null) {
				PacketDistributor.sendToPlayer(player, new SubLevelDimensionRecordPayload(transferred.getUniqueId(), destination.dimension()));
				PacketDistributor.sendToPlayer(player, announcement);
				PacketDistributor.sendToPlayer(player, new SubLevelStopTrackingPayload(subLevel.getUniqueId()));
			}
		}
		// Removed only after every carried rider is off it.
		sourceContainer.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
		ImmersivePortalsSablePatch.EVENTS.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] sub-level {} crossed from {} to {} ({} entity/entities carried along; server timings: serialize {} ms, load {} ms, arrival-fit {} ms, total {} ms).",
			transferred, source.dimension().location(), destination.dimension().location(), carried, (grabbed - grabBegan) / 1_000_000L, (loaded - loadBegan) / 1_000_000L, (arrivalFitted - loaded) / 1_000_000L, (System.nanoTime() - grabBegan) / 1_000_000L);
	}

	/**
	 * Tells every online player tracking the vehicle, on the action bar rather
	 * than in chat, that it could not enter the destination.
	 */
	private static void notifyTransferFailure(ServerLevel source, ServerSubLevel subLevel, ServerLevel destination) {
		Component message = Component.literal("The vehicle could not enter "
			+ destination.dimension().location().getPath().replace('_', ' ') + " and stays where it is.");
		for (java.util.UUID watcher : subLevel.getTrackingPlayers()) {
			ServerPlayer player = source.getServer().getPlayerList().getPlayer(watcher);
			if (player != null) {
				player.displayClientMessage(message, true);
			}
		}
	}

	/**
	 * Remaps the serialized plot's chunk sections to the destination's section
	 * indices when the two worlds' section layouts differ. If the mapped content
	 * does not fit, the whole stack slides by whole sections, choosing the slide
	 * that keeps the rotation point in range and the most content; sections still
	 * out of range are dropped. Block entities, scheduled ticks and the rotation
	 * point slide with it.
	 *
	 * @return the slide in blocks
	 */
	private static int remapPlotSectionsForDestination(CompoundTag fullTag, ServerLevel source, ServerLevel destination) {
		// Same section layout: nothing to remap.
		int indexDelta = source.getMinSection() - destination.getMinSection();
		if (indexDelta == 0 && source.getSectionsCount() == destination.getSectionsCount()) {
			return 0;
		}

		CompoundTag plotTag = fullTag.getCompound("plot");
		int destinationSections = destination.getSectionsCount();

		CompoundTag chunks = plotTag.getCompound("chunks");

		// Weigh each section in the destination's frame: palette size plus packed
		// data length, plus one.
		TreeMap<Integer, Integer> weights = new TreeMap<>();
		for (String chunkKey : chunks.getAllKeys()) {
			CompoundTag sections = chunks.getCompound(chunkKey).getCompound("sections");
			for (String sectionKey : sections.getAllKeys()) {
				int mapped = Integer.parseInt(sectionKey) + indexDelta;
				CompoundTag block = sections.getCompound(sectionKey).getCompound("block_states");
				int weight = 1 + block.getList("palette", 10).size() + block.getLongArray("data").length;
				weights.merge(mapped, weight, Integer::sum);
			}
		}

		// Pick the slide that keeps the rotation point in range and the most
		// weight.
		int offset = 0;
		if (!weights.isEmpty()) {
			Integer rotationPointIndex = null;
			if (fullTag.getCompound("pose").contains("rotation_point")) {
				double rotationPointY = fullTag.getCompound("pose").getCompound("rotation_point").getDouble("y");
				if (Double.isFinite(rotationPointY)) {
					// Section index of the rotation point in the destination frame.
					int blockY = (int) Math.floor(rotationPointY);
					rotationPointIndex = (blockY - source.getMinBuildHeight() >> 4) + indexDelta;
				}
			}

			Set<Integer> candidates = new TreeSet<>();
			candidates.add(0); // No slide.
			for (int mapped : weights.keySet()) {
				candidates.add(-mapped); // This section slides to the bottom index.
				candidates.add(destinationSections - 1 - mapped); // This section slides to the top index.
			}
			int bestKept = -1;
			boolean bestContainsPivot = false;
			for (int candidateOffset : candidates) {
				int kept = 0;
				for (Map.Entry<Integer, Integer> e : weights.entrySet()) {
					int mapped = e.getKey() + candidateOffset;
					if (mapped >= 0 && mapped < destinationSections) {
						kept += e.getValue();
					}
				}
				boolean containsPivot = rotationPointIndex == null
					|| rotationPointIndex + candidateOffset >= 0 && rotationPointIndex + candidateOffset < destinationSections;
				if (containsPivot && !bestContainsPivot
					|| containsPivot == bestContainsPivot
						// More content preferred; on a tie, the smaller shift is preferred.
						&& (kept > bestKept || kept == bestKept && Math.abs(candidateOffset) < Math.abs(offset))) {
					bestKept = kept;
					bestContainsPivot = containsPivot;
					offset = candidateOffset;
				}
			}
		}

		int dropped = 0;
		int kept = 0;
		// Dropped section indices are logged too.
		TreeSet<Integer> droppedIndices = new TreeSet<>();

		for (String chunkKey : chunks.getAllKeys()) {
			CompoundTag chunkEntry = chunks.getCompound(chunkKey);
			CompoundTag sections = chunkEntry.getCompound("sections");
			CompoundTag mapped = new CompoundTag();
			for (String key : sections.getAllKeys()) {
				int destinationIndex = Integer.parseInt(key) + indexDelta + offset;
				if (destinationIndex < 0 || destinationIndex >= destinationSections) {
					dropped++;
					droppedIndices.add(Integer.parseInt(key));
					continue;
				}
				mapped.put(String.valueOf(destinationIndex), sections.get(key));
				kept++;
			}
			chunkEntry.put("sections", mapped);
			// The stored heightmaps no longer match the remapped sections.
			chunkEntry.remove("heightmaps");
		}

		// Block entities and scheduled ticks store their y, so they slide with the
		// sections; so does the rotation point.
		int rise = offset * 16;
		if (offset != 0) {
			for (String chunkKey : chunks.getAllKeys()) {
				CompoundTag chunkEntry = chunks.getCompound(chunkKey);
				shiftVertically(chunkEntry.getList("block_entities", 10), rise);
				shiftVertically(chunkEntry.getList("block_ticks", 10), rise);
				shiftVertically(chunkEntry.getList("fluid_ticks", 10), rise);
			}
			CompoundTag pose = fullTag.getCompound("pose");
			CompoundTag rotationPoint = pose.getCompound("rotation_point");
			rotationPoint.putDouble("y", rotationPoint.getDouble("y") + rise);
			ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cross-dimension transfer: plot content sat outside {}'s build range - slid {} section(s) ({} blocks) to fit; the hull's world geometry is unchanged.",
				destination.dimension().location(), offset, rise);
		}
		if (dropped > 0) {
			// Dropped indices are logged as source section indices.
			StringBuilder where = new StringBuilder();
			for (int index : droppedIndices) {
				if (!where.isEmpty()) where.append(", ");
				int y = source.getMinBuildHeight() + index * 16;
				where.append("index ").append(index).append(" (y ").append(y).append("..").append(y + 15).append(')');
			}
			ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cross-dimension transfer: {} chunk section(s) were outside {}'s build range and were dropped ({} kept; lift {} section(s); dropped source {}).",
				dropped, destination.dimension().location(), kept, offset, where);
		}
		return rise;
	}

	/** Whether any chunk of the plot still holds a section. */
	private static boolean hasAnySection(CompoundTag fullTag) {
		CompoundTag chunks = fullTag.getCompound("plot").getCompound("chunks");
		for (String chunkKey : chunks.getAllKeys()) {
			if (!chunks.getCompound(chunkKey).getCompound("sections").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Shifts the "y" of every compound in the list. */
	private static void shiftVertically(ListTag entries, int shift) {
		for (int i = 0; i < entries.size(); i++) {
			CompoundTag entry = entries.getCompound(i);
			entry.putInt("y", entry.getInt("y") + shift);
		}
	}

	/**
	 * The shift that moves the arrived hull out of the destination's collision
	 * geometry: along the exit direction (up to MAX_CLEARANCE_FORWARD) or
	 * straight up (up to MAX_CLEARANCE_LIFT). Zero if none is needed or none is
	 * found.
	 */
	private static Vec3 clearanceShift(ServerLevel destination, ServerSubLevel subLevel, Vec3 exitDir) {
		AABB hull = hullWorldBounds(subLevel);
		if (hull == null) {
			return Vec3.ZERO;
		}
		hull = hull.deflate(0.1);
		// The probed span covers the forward shifts as well.
		AABB probed = hull.expandTowards(exitDir.scale(MAX_CLEARANCE_FORWARD));
		// The spanned chunks are loaded up front, when few enough, so the
		// collision checks see their terrain.
		int chunkMinX = SectionPos.blockToSectionCoord((int) Math.floor(probed.minX));
		int chunkMaxX = SectionPos.blockToSectionCoord((int) Math.ceil(probed.maxX));
		int chunkMinZ = SectionPos.blockToSectionCoord((int) Math.floor(probed.minZ));
		int chunkMaxZ = SectionPos.blockToSectionCoord((int) Math.ceil(probed.maxZ));
		if ((chunkMaxX - chunkMinX + 1) * (chunkMaxZ - chunkMinZ + 1) <= 64) {
			for (int x = chunkMinX; x <= chunkMaxX; x++) {
				for (int z = chunkMinZ; z <= chunkMaxZ; z++) {
					destination.getChunk(x, z);
				}
			}
		}
		if (destination.noCollision(hull)) {
			return Vec3.ZERO;
		}
		// At each step the forward shift is tried before the lift.
		for (double d = CLEARANCE_STEP; d <= MAX_CLEARANCE_LIFT; d += CLEARANCE_STEP) {
			if (d <= MAX_CLEARANCE_FORWARD && destination.noCollision(hull.move(exitDir.x * d, exitDir.y * d, exitDir.z * d))) {
				return exitDir.scale(d);
			}
			if (destination.noCollision(hull.move(0, d, 0))) {
				return new Vec3(0, d, 0);
			}
		}
		ImmersivePortalsSablePatch.LOGGER.warn("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] cross-dimension arrival of {} finds no clear spot within {} blocks above (or {} in front of) the mapped position - leaving it where the portal put it.",
			subLevel.getUniqueId(), MAX_CLEARANCE_LIFT, MAX_CLEARANCE_FORWARD);
		return Vec3.ZERO;
	}

	/**
	 * Whether the rider, at the mapped eye position, stands within the arrived
	 * hull's world bounds (see {@link #hullWorldBounds}) plus DECK_LANDING_MARGIN.
	 */
	private static boolean landsOnDeck(Entity rider, Vec3 eyePos, ServerSubLevel transferred) {
		AABB hull = hullWorldBounds(transferred);
		if (hull == null) {
			return false;
		}
		// Feet-level test: the eye is measured down to the feet.
		return hull.inflate(DECK_LANDING_MARGIN).contains(eyePos.subtract(McHelper.getEyeOffset(rider)));
	}

	/**
	 * World bounds of the hull: the corners of its plot bounding box transformed
	 * by the logical pose. Null for a missing or empty plot box.
	 */
	private static AABB hullWorldBounds(ServerSubLevel subLevel) {
		BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
		if (plot == null || plot.volume() <= 0) {
			return null;
		}
		double[] xs = {plot.minX(), plot.maxX() + 1.0};
		double[] ys = {plot.minY(), plot.maxY() + 1.0};
		double[] zs = {plot.minZ(), plot.maxZ() + 1.0};
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		for (double x : xs) {
			for (double y : ys) {
				for (double z : zs) {
					Vector3d corner = subLevel.logicalPose().transformPosition(new Vector3d(x, y, z));
					minX = Math.min(minX, corner.x);
					minY = Math.min(minY, corner.y);
					minZ = Math.min(minZ, corner.z);
					maxX = Math.max(maxX, corner.x);
					maxY = Math.max(maxY, corner.y);
					maxZ = Math.max(maxZ, corner.z);
				}
			}
		}
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Entities within the plot bounds (plus CONTAINED_SEARCH_MARGIN) whose
	 * containing sub-level is this hull.
	 */
	static List<Entity> collectContainedEntities(ServerLevel source, ServerSubLevel subLevel) {
		BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
		AABB searchBox = new AABB(plot.minX(), plot.minY(), plot.minZ(),
			plot.maxX() + 1.0, plot.maxY() + 1.0, plot.maxZ() + 1.0).inflate(CONTAINED_SEARCH_MARGIN);
		return new ArrayList<>(source.getEntities((Entity) null, searchBox,
			entity -> SableCompanion.INSTANCE.getContaining(entity) == subLevel));
	}

	// Carries a root entity with its whole passenger stack, shifted by delta.
	private static int moveContainedStack(ServerTeleportationManager tp, Entity root, ServerLevel destination, Vec3 delta) {
		return moveStack(tp, root, destination, delta, null);
	}

	// Teleports by eye position and remounts each moved passenger on its moved
	// vehicle; returns the number of entities moved.
	private static int moveStack(ServerTeleportationManager tp, Entity entity, ServerLevel destination, Vec3 delta, Entity vehicle) {
		List<Entity> passengers = List.copyOf(entity.getPassengers());
		Entity replacement;
		if (entity instanceof ServerPlayer player) {
			tp.teleportPlayer(player, destination.dimension(), McHelper.getEyePos(player).add(delta));
			replacement = player;
		} else {
			replacement = tp.changeEntityDimension(entity, destination.dimension(), McHelper.getEyePos(entity).add(delta), true);
		}
		if (vehicle != null) {
			replacement.startRiding(vehicle, true);
		}
		int carried = 1;
		for (Entity passenger : passengers) {
			carried += moveStack(tp, passenger, destination, delta, replacement);
		}
		return carried;
	}

	// A non-player rider is teleported through the portal mapping, with the
	// arrival adjustment applied, and keeps tracking the arrived hull.
	private static void moveTrackingRider(ServerTeleportationManager tp, Entity rider, ServerLevel destination, Portal portal, ServerSubLevel transferred, boolean destinationHasReturnFace, Vec3 arrivalAdjustment) {
		Vec3 newEyePos = portal.transformPoint(McHelper.getEyePos(rider)).add(arrivalAdjustment);
		// A rider mapped less than a block past the destination plane with no deck
		// under it is pushed forward, so the return face does not send it back.
		if (destinationHasReturnFace && !landsOnDeck(rider, newEyePos, transferred)) {
			Vec3 exit = portal.transformLocalVecNonScale(portal.getNormal().scale(-1));
			double pastPlane = newEyePos.subtract(portal.getDestPos()).dot(exit);
			if (pastPlane < 1.0) {
				newEyePos = newEyePos.add(exit.scale(1.0 - pastPlane));
				ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] carried rider {} mapped behind the destination frame with no deck under them - skipped {} blocks forward so the return face cannot bounce them home.",
					rider.getScoreboardName(), String.format("%.1f", 1.0 - pastPlane));
			}
		}
		ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] carrying rider {} through the crossing: eye {} -> {} ({}).",
			rider.getScoreboardName(), McHelper.getEyePos(rider), newEyePos, destination.dimension().location());
		Entity riderAfter = tp.changeEntityDimension(rider, destination.dimension(), newEyePos, true);
		riderAfter.setDeltaMovement(portal.transformLocalVec(riderAfter.getDeltaMovement()));
		((EntityMovementExtension) riderAfter).sable$setTrackingSubLevel(transferred);
	}
}
