package dev.cynera.immersive_portals_sable.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.render.SubLevelDrawLight;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Light for block entities that sit inside a Sable plot.
 *
 * <p>{@link BlockEntityRenderDispatcher#setupAndRender} reads its packed light
 * via {@code LevelRenderer.getLightColor(getter, pos)}; this wraps that call.
 *
 * <p>When per-draw lighting is on ({@link SubLevelForeignSkyLight#perDraw()}) and
 * the block entity lies inside a {@code ClientSubLevel}'s hull, the sky nibble is
 * taken from the vehicle's ambient light ({@link SubLevelDrawLight#ambientAt}) and
 * the block nibble is max-merged with the vanilla value, read inside a
 * {@link SubLevelDrawLight#beginBlockEntityLookup} scope.
 * Otherwise the vanilla light is max-merged with the light at the vehicle's world
 * position, and dimensions without sky light get a foreign-sky sample added.
 */
@Mixin(value = BlockEntityRenderDispatcher.class, priority = 1500)
public abstract class BlockEntityForeignSkyMixin {

    @WrapOperation(
            method = "setupAndRender",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/LevelRenderer;getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I"),
            require = 0)
    private static int mic$foreignSkyAfterSableScale(
            BlockAndTintGetter getter,
            BlockPos pos,
            Operation<Integer> original) {
        ClientLevel mcLevel = Minecraft.getInstance().level;
        if (mcLevel == null) {
            return original.call(getter, pos);
        }
        if (SubLevelForeignSkyLight.perDraw()) {
            ClientSubLevel hull = mic$hullAt(getter, mcLevel, pos);
            if (hull != null) {
                int lit = -1;
                try {
                    lit = SubLevelDrawLight.ambientAt(hull, mcLevel.dimension(), hull.renderPose());
                } catch (Throwable t) {
                    lit = -1; // never break the render loop
                }
                if (lit >= 0) {
                    SubLevelDrawLight.beginBlockEntityLookup();
                    int vanilla;
                    try { vanilla = original.call(getter, pos); }
                    finally { SubLevelDrawLight.endBlockEntityLookup(); }
                    // Sky nibble comes from the ambient sample; the block-light
                    // nibble keeps the max-merge so local lights are never dimmed.
                    return (((lit >> 4) & 0xF) << 20) | (Math.max((vanilla >> 4) & 0xF, lit & 0xF) << 4);
                }
            }
        }
        int light = original.call(getter, pos);
        int override = mic$lightAtVehiclePosition(getter, mcLevel, pos);
        // Max-merge both halves of the vanilla and vehicle-position light.
        int result = Math.max((light >> 20) & 0xF, (override >> 20) & 0xF) << 20
                | Math.max((light >> 4) & 0xF, (override >> 4) & 0xF) << 4;
        if (!mcLevel.dimensionType().hasSkyLight()) {
            // No sky light here: add the foreign-sky sample as the sky nibble.
            int forcedSky = SubLevelForeignSkyLight.sample(mcLevel.getLightEngine(), pos);
            if (forcedSky > 0) {
                result |= Math.min(forcedSky, 15) << 20;
            }
        }
        // Diagnostic for plot-space block entities (rate-limited per position).
        if (Math.abs(pos.getX()) > 1_000_000 || Math.abs(pos.getZ()) > 1_000_000) {
            mic$noteLight(getter, pos, light, override, result);
        }
        return result;
    }

    /**
     * The {@link ClientSubLevel} whose hull contains this block entity's
     * position, or null.
     */
    @Unique
    private static ClientSubLevel mic$hullAt(BlockAndTintGetter getter, ClientLevel viewer, BlockPos pos) {
        try {
            if (Math.abs(pos.getX()) < 1_000_000 && Math.abs(pos.getZ()) < 1_000_000) {
                return null; // real-world position, not in plot space
            }
            var host = getter instanceof ClientLevel cl ? cl : viewer;
            if (host == null || !SableCompanion.INSTANCE.isInPlotGrid(host, Vec3.atCenterOf(pos))) {
                return null;
            }
            var sub = Sable.HELPER.getContaining(host, pos);
            return (sub instanceof ClientSubLevel csl && !csl.isRemoved()) ? csl : null;
        } catch (Throwable t) {
            return null; // never break the BE render loop
        }
    }

    @Unique
    private static int mic$lightAtVehiclePosition(BlockAndTintGetter getter, ClientLevel viewer, BlockPos pos) {
        try {
            var host = getter instanceof ClientLevel cl ? cl : viewer;
            if (host == null || !SableCompanion.INSTANCE.isInPlotGrid(host, Vec3.atCenterOf(pos))) return 0;
            var sub = Sable.HELPER.getContaining(host, pos);
            if (!(sub instanceof ClientSubLevel csl) || csl.isRemoved()) return 0;
            Vector3d world = csl.renderPose().transformPosition(
                    new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
            // Sample through the viewer level; fall back to the BE's.
            var worldLevel = viewer != null ? viewer : host;
            return LevelRenderer.getLightColor(worldLevel, BlockPos.containing(world.x, world.y, world.z));
        } catch (Throwable t) {
            return 0; // never break the BE render loop
        }
    }

    // --- per-position light diagnostic -----

    @Unique private static final Map<Long, Long> MIC$LIGHT_LOGGED = new HashMap<>();

    @Unique
    private static void mic$noteLight(BlockAndTintGetter getter, BlockPos pos, int light, int override, int result) {
        long now = System.currentTimeMillis();
        Long last = MIC$LIGHT_LOGGED.get(pos.asLong());
        if (last != null && now - last < 2000) return; // re-log a spot at most every 2s
        if (MIC$LIGHT_LOGGED.size() > 4096) MIC$LIGHT_LOGGED.clear();
        MIC$LIGHT_LOGGED.put(pos.asLong(), now);
        ClientLevel mcLevel = Minecraft.getInstance().level;
        // What the viewer level holds for this position right now.
        String viewerLevelLight = "n/a";
        if (mcLevel != null) {
            boolean loaded = mcLevel.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
            viewerLevelLight = "sky " + mcLevel.getBrightness(LightLayer.SKY, pos)
                    + ", block " + mcLevel.getBrightness(LightLayer.BLOCK, pos) + ", chunk loaded " + loaded;
        }
        ImmersivePortalsSablePatch.LOGGER.info(
                "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] BE-LIGHT block entity at {}, viewer in {}: vanilla would light it sky={} block={}; the vehicle-position lookup returned {} (sky={} block={}); it RENDERS with sky={} block={}. Getter {} says sky {} / block {}; the viewer level says {}.",
                pos.toShortString(),
                mcLevel == null ? "?" : mcLevel.dimension().location(),
                (light >> 20) & 0xF, (light >> 4) & 0xF,
                override == 0 ? "NOTHING - no vehicle found at these plot coordinates, or its world spot is dark" : String.valueOf(override),
                (override >> 20) & 0xF, (override >> 4) & 0xF,
                (result >> 20) & 0xF, (result >> 4) & 0xF,
                getter.getClass().getSimpleName(),
                getter.getBrightness(LightLayer.SKY, pos), getter.getBrightness(LightLayer.BLOCK, pos),
                viewerLevelLight);
    }
}
