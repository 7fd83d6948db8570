package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.render.SubLevelForeignSkyLight;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import qouteall.imm_ptl.core.block_manipulation.BlockManipulationClient;

/**
 * DEV probe, client side: aim at a point and report what the real game's pick returns — we drive
 * {@code GameRenderer#pick} and {@code MultiPlayerGameMode.startDestroyBlock}, nothing re-implemented — then break the
 * block we were pointing at. Tasks run on the client thread; callers poll {@link #outcomeOf} by the returned id.
 */
public final class SubLevelInteractionSelfTestClient {
    /** What the pick + action did. */
    public record Outcome(long id, boolean blockHit, BlockPos hitPos, boolean pointingToPortal, boolean actionAccepted,
                          String detail) {}

    private static final AtomicLong IDS = new AtomicLong();
    private static volatile Outcome outcome;

    private SubLevelInteractionSelfTestClient() {
    }

    /**
     * Aim at {@code aimAt} (a world point), re-run the game's pick, and break the block it reports — which must be
     * {@code breakIfPos} for the action to proceed (guards against the probe ever breaking the wrong thing).
     */
    public static long requestPickAndMaybeBreak(Vec3 aimAt, BlockPos breakIfPos) {
        long id = IDS.incrementAndGet();
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                ImmersivePortalsSablePatch.LOGGER.info(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: client pick task running (id {}).",
                        id);
                LocalPlayer player = mc.player;
                if (player == null || mc.level == null || mc.gameMode == null) {
                    outcome = new Outcome(id, false, null, false, false, "no client player/level");
                    return;
                }
                aim(player, aimAt);
                // The game's own pick, from the game's own camera entity.
                mc.gameRenderer.pick(1.0f);
                HitResult hit = mc.hitResult;
                boolean pointingAtPortal = BlockManipulationClient.isPointingToPortal();
                BlockPos hitPos = hit instanceof BlockHitResult bhr && bhr.getType() == HitResult.Type.BLOCK
                        ? bhr.getBlockPos()
                        : null;
                boolean accepted = false;
                if (breakIfPos != null && breakIfPos.equals(hitPos)) {
                    // The real left-click path minus arm animation: start destroying the block under the pick.
                    accepted = mc.gameMode.startDestroyBlock(hitPos, ((BlockHitResult) hit).getDirection());
                }
                outcome = new Outcome(id, hitPos != null, hitPos, pointingAtPortal, accepted, describe(hit));
            } catch (Throwable t) {
                ImmersivePortalsSablePatch.LOGGER.error(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: client pick action failed.",
                        t);
                outcome = new Outcome(id, false, null, false, false, "exception: " + t);
            }
        });
        return id;
    }

    /**
     * Place a block as the real item-use path would: aim at {@code aimAt}, then fire
     * {@code MultiPlayerGameMode.useItemOn} against the plot block {@code againstPlot} through
     * {@code plotHitLocation}. The result is read back through {@link #outcomeOf}.
     */
    public static long requestPlace(Vec3 aimAt, BlockPos againstPlot, Vec3 plotHitLocation, Direction face) {
        long id = IDS.incrementAndGet();
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                LocalPlayer player = mc.player;
                if (player == null || mc.level == null || mc.gameMode == null) {
                    outcome = new Outcome(id, false, null, false, false, "no client player/level");
                    return;
                }
                aim(player, aimAt);
                BlockHitResult hit = new BlockHitResult(plotHitLocation, face, againstPlot, false);
                InteractionResult result = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
                BlockPos target = againstPlot.relative(face);
                outcome = new Outcome(id, true, againstPlot, BlockManipulationClient.isPointingToPortal(),
                        result.consumesAction(), "useItemOn -> " + result + " (hand " + player.getMainHandItem()
                        + ", client against " + mc.level.getBlockState(againstPlot)
                        + ", client target " + mc.level.getBlockState(target) + ")");
            } catch (Throwable t) {
                ImmersivePortalsSablePatch.LOGGER.error(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: client place action failed.",
                        t);
                outcome = new Outcome(id, false, null, false, false, "exception: " + t);
            }
        });
        return id;
    }

    /** The last finished outcome, or {@code null} while the task is still pending. */
    public static Outcome outcomeOf(long id) {
        Outcome o = outcome;
        return o != null && o.id() == id ? o : null;
    }

    /**
     * Live state of a foreign build on THIS client: whether each target block is present in the housing level, its
     * renderer section status, and its foreign light.
     */
    public record BuildAudit(long id, boolean allPresent, boolean allDrawable, boolean lightCovered,
                             int publishedAmbient, String detail) {}

    private static volatile BuildAudit buildAudit;

    public static BuildAudit buildAuditOf(long id) {
        BuildAudit a = buildAudit;
        return a != null && a.id() == id ? a : null;
    }

    /**
     * Audit a hull's foreign build, read live from the renderer. Section statuses: {@code geom} = section has baked
     * geometry; {@code geom-dirty} = baked but marked dirty; {@code compiled-EMPTY} = compiled but no renderable
     * layers; {@code uncompiled} = not compiled; {@code NO-SECTION} = no render section; {@code no-chunked-render-data}
     * = the hull has no chunked render data. Only {@code geom} and {@code geom-dirty} count as drawable.
     */
    public static long requestHullBuildAudit(UUID hullId, List<BlockPos> targets) {
        long id = IDS.incrementAndGet();
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            try {
                ClientLevel viewer = mc.level;
                if (viewer == null) {
                    buildAudit = new BuildAudit(id, false, false, false, -2, "no client level");
                    return;
                }
                // The hull may live in any loaded level, not only the viewer's: search all of them.
                ClientSubLevel hull = null;
                Level housing = null;
                for (Level candidate : SubLevelClientDimensions.loadedLevelsAround(viewer)) {
                    SubLevelContainer any = SubLevelContainer.getContainer(candidate);
                    if (!(any instanceof ClientSubLevelContainer candidateContainer)) {
                        continue;
                    }
                    SubLevel found = candidateContainer.getSubLevel(hullId);
                    if (found instanceof ClientSubLevel hit && !hit.isRemoved()) {
                        hull = hit;
                        housing = candidate;
                        break;
                    }
                }
                if (hull == null) {
                    buildAudit = new BuildAudit(id, false, false, false, -2,
                            "hull " + hullId + " not found in any loaded level's container");
                    return;
                }
                SubLevelRenderData renderData = hull.getRenderData();
                VanillaChunkedSubLevelRenderData chunked =
                        renderData instanceof VanillaChunkedSubLevelRenderData v ? v : null;
                StringBuilder detail = new StringBuilder("housing=").append(housing.dimension().location().getPath())
                        .append(" viewer=").append(viewer.dimension().location().getPath());

                boolean allPresent = true, allDrawable = true, lightCovered = true;
                for (BlockPos pos : targets) {
                    boolean present = !housing.getBlockState(pos).isAir();
                    int light = SubLevelForeignSkyLight.worldLight(pos);
                    String status;
                    if (chunked == null) {
                        status = "no-chunked-render-data";
                    } else {
                        SectionRenderDispatcher.RenderSection rs = chunked.getRenderSection(SectionPos.of(pos));
                        if (rs == null) {
                            status = "NO-SECTION";
                        } else {
                            SectionRenderDispatcher.CompiledSection compiled = rs.getCompiled();
                            status = compiled == SectionRenderDispatcher.CompiledSection.UNCOMPILED ? "uncompiled"
                                    : compiled.hasNoRenderableLayers() ? "compiled-EMPTY"
                                    : rs.isDirty() ? "geom-dirty" : "geom";
                        }
                    }
                    boolean drawable = status.equals("geom") || status.equals("geom-dirty");
                    allPresent &= present;
                    allDrawable &= drawable;
                    lightCovered &= light >= 0;
                    detail.append("; [").append(pos.toShortString()).append("] ")
                            .append(present ? "present" : "ABSENT").append(' ').append(status)
                            .append(light < 0 ? " light=MISS"
                                    : " light=s" + (light >> 4 & 0xF) + "/b" + (light & 0xF));
                }
                int ambient = SubLevelForeignSkyLight.publishedAmbientOf(hullId);
                buildAudit = new BuildAudit(id, allPresent, allDrawable, lightCovered, ambient, detail.toString());
            } catch (Throwable t) {
                ImmersivePortalsSablePatch.LOGGER.error(
                        "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: client build audit failed.",
                        t);
                buildAudit = new BuildAudit(id, false, false, false, -2, "exception: " + t);
            }
        });
        return id;
    }

    /** Swap in a virtual jump-held {@link Input} for {@code ticks} ticks, then restore the player's input and flight
     *  state and report the peak rise above the lowest on-ground Y, plus a per-tick trajectory. */
    public static long requestJumpProbe(int ticks) {
        long id = IDS.incrementAndGet();
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            LocalPlayer player = mc.player;
            if (player == null) {
                outcome = new Outcome(id, false, null, false, false, "no client player");
                return;
            }
            Input original = player.input;
            double startY = player.getY();
            StringBuilder trajectory = new StringBuilder();
            boolean flyingAtStart = player.getAbilities().flying;
            player.input = new Input() {
                private int n; private double maxRise; private double baseline = Double.NaN;

                @Override public void tick(boolean slow, float sneak) {
                    // Flight is forced off each tick so the probe measures a grounded jump.
                    player.getAbilities().flying = false;
                    this.forwardImpulse = 0;
                    this.leftImpulse = 0;
                    this.up = false;
                    this.down = false;
                    this.left = false;
                    this.right = false;
                    this.jumping = true;
                    this.shiftKeyDown = false;
                    // BASELINE = the minimum ON-GROUND Y across the probe; rises are measured from it.
                    if (player.onGround()) this.baseline = Double.isNaN(baseline) ? player.getY() : Math.min(baseline, player.getY());
                    double rise = player.getY() - startY;
                    if (!Double.isNaN(baseline)) this.maxRise = Math.max(maxRise, player.getY() - baseline);
                    trajectory.append(String.format(Locale.ROOT, "%.2f(%.2f)%s%s%s%s%s%s ", rise, player.getDeltaMovement().y,
                            player.onGround() ? "g" : "", player.isInWater() ? "w" : "", player.onClimbable() ? "c" : "",
                            Sable.HELPER.getTrackingSubLevel(player) != null ? "t" : "",
                            player.getAbilities().flying ? "f" : "", this.jumping ? "j" : ""));
                    if (++n >= ticks) {
                        player.input = original;
                        player.getAbilities().flying = flyingAtStart;
                        // A real jump rises at least ~0.9; anything above 2.5 means the player flew.
                        boolean ok = this.maxRise >= 0.9 && this.maxRise <= 2.5;
                        SubLevelInteractionSelfTestClient.outcome = new Outcome(id, true, null, false, ok,
                                "max rise " + String.format(Locale.ROOT, "%.2f", this.maxRise)
                                + (this.maxRise > 2.5 ? " (FLEW - probe invalid)" : "")
                                + " over " + ticks + " ticks of held jump; y-rise per 2t: "
                                + trajectory);
                    }
                }
            };
        });
        return id;
    }

    private static void aim(LocalPlayer player, Vec3 aimAt) {
        Vec3 eye = player.getEyePosition();
        Vec3 d = aimAt.subtract(eye);
        double horizontal = Math.sqrt(d.x * d.x + d.z * d.z);
        float yaw = (float) Math.toDegrees(Mth.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Mth.atan2(d.y, horizontal));
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.setXRot(pitch);
    }

    private static String describe(HitResult hit) {
        if (hit == null) {
            return "null hit";
        }
        if (hit instanceof BlockHitResult bhr) {
            return hit.getType() + " at " + bhr.getBlockPos().toShortString()
                    + " loc (" + String.format(Locale.ROOT, "%.1f, %.1f, %.1f",
                    bhr.getLocation().x, bhr.getLocation().y, bhr.getLocation().z) + ")";
        }
        return hit.getType().toString();
    }
}
