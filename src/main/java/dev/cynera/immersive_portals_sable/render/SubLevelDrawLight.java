package dev.cynera.immersive_portals_sable.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.cynera.core.ShaderPacks;
import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.cynera.immersive_portals_sable.mixin.LightTextureAccessor;
import dev.cynera.immersive_portals_sable.mixin.ShaderInstanceSamplerAccessor;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Lights each sub-level draw by the light sampled around where the hull currently is.
 *
 * <p>Each hull keeps one <em>appearance</em> per dimension and place it is drawn at: a
 * sampled, eased ambient sky and block level. For a shader with a lightmap sampler the
 * draw is bracketed by binding a 16 by 16 remap of the real lightmap at that ambient;
 * for a shaderpack program without one, its lightmap texture matrix is rewritten for the
 * draw instead. {@link #end()} restores whatever was replaced.
 *
 * <p>Any failure switches per-draw lighting off for the session (see {@link #failed}).
 */
public final class SubLevelDrawLight {
    private SubLevelDrawLight() {}

    /** How often an appearance is resampled. */
    private static final long SAMPLE_INTERVAL_NANOS = 100_000_000L;
    /** Time constant, in seconds, of easing toward a new sample. */
    private static final double EASE_SECONDS = 0.35;
    /** Idle time before an appearance is released. */
    private static final long FORGET_NANOS = 5_000_000_000L;
    /** Two viewpoints this close share an appearance. */
    private static final double SAME_PLACE_SQ = 8.0 * 8.0;
    /** Distance sample points keep on the visible side of the clip plane. */
    private static final double CUT_MARGIN = 0.75;

    private static final class Appearance {
        final ResourceKey<Level> dim;
        double x;
        double y;
        double z;

        float sky = -1.0f;
        float block = -1.0f;
        float targetSky = -1.0f;
        float targetBlock = -1.0f;
        long sampledNanos;
        long easedNanos;
        long usedNanos;

        DynamicTexture remap;
        long remapSignature = Long.MIN_VALUE;

        Appearance(final ResourceKey<Level> dim) {
            this.dim = dim;
        }

        boolean known() {
            return this.sky >= 0;
        }
    }

    /**
     * Per shader program: the texture unit of a vanilla shader's 'Sampler2', or for any
     * other shader the uniform locations of 'Sampler2' and of its lightmap texture
     * matrix; -1 where there is none.
     */
    private static final class Route {
        int program;
        int vanillaUnit = -1;
        int samplerLocation = -1;
        int matrixLocation = -1;
    }

    private static final Map<UUID, List<Appearance>> APPEARANCES = new HashMap<>();
    private static final Map<ShaderInstance, Route> ROUTES =
        new WeakHashMap<>();

    /** The stock lightmap texture matrix: scale by 1/256, offset by 1/32. */
    private static final float[] STOCK_MATRIX = {
        1.0f / 256.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f / 256.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f / 256.0f, 0.0f,
        1.0f / 32.0f, 1.0f / 32.0f, 1.0f / 32.0f, 1.0f,
    };
    private static final float[] MATRIX = new float[16];

    private static final int BOUND_NOTHING = 0;
    private static final int BOUND_TEXTURE = 1;
    private static final int BOUND_MATRIX = 2;

    private static int bound = BOUND_NOTHING;
    private static int boundUnit;
    private static int restoreTexture;
    private static int boundMatrixLocation;

    private static long lastSweepNanos;
    private static boolean failed;
    /** Nesting depth of block-entity light lookups. */
    private static int blockEntityLookups;

    public static void beginBlockEntityLookup() {
        blockEntityLookups++;
    }

    public static void endBlockEntityLookup() {
        blockEntityLookups--;
    }

    /** Whether a block-entity lookup is on the stack (see {@link #beginBlockEntityLookup()}). */
    public static boolean lightingBlockEntity() {
        return blockEntityLookups > 0 && RenderSystem.isOnRenderThread();
    }

    /** One entry per appearance of the hull, for diagnostics. */
    public static String describe(final UUID hull) {
        final List<Appearance> list = APPEARANCES.get(hull);
        if (list == null || list.isEmpty()) return "no draw has lit it yet";
        final StringBuilder line = new StringBuilder();
        for (final Appearance a : list) {
            if (line.length() > 0) line.append("; ");
            line.append(a.dim.location().getPath())
                .append(String.format(Locale.ROOT, " at (%.0f, %.0f, %.0f): sky %.1f block %.1f",
                    a.x, a.y, a.z, a.sky, a.block));
        }
        return line.toString();
    }

    /** Releases every appearance and forgets all shader routes. */
    public static void clear() {
        for (final List<Appearance> list : APPEARANCES.values()) {
            for (final Appearance a : list) close(a);
        }
        APPEARANCES.clear();
        ROUTES.clear();
    }

    private static Appearance appearanceFor(
        final UUID hull,
        final ResourceKey<Level> dim,
        final Pose3dc pose,
        final long now
    ) {
        final List<Appearance> list = APPEARANCES.computeIfAbsent(hull, h -> new ArrayList<>(2));
        Appearance best = nearest(list, dim, pose);
        if (best == null) {
            best = new Appearance(dim);
            list.add(best);
        }
        best.x = pose.position().x();
        best.y = pose.position().y();
        best.z = pose.position().z();
        best.usedNanos = now;
        return best;
    }

    private static Appearance nearest(
        final List<Appearance> list,
        final ResourceKey<Level> dim,
        final Pose3dc pose
    ) {
        Appearance best = null;
        double bestDist = SAME_PLACE_SQ;
        for (final Appearance a : list) {
            if (a.dim != dim) continue;
            final double d = pose.position().distanceSquared(a.x, a.y, a.z);
            if (d < bestDist) {
                bestDist = d;
                best = a;
            }
        }
        return best;
    }

    private static void sweep(final long now) {
        if (now - lastSweepNanos < 1_000_000_000L) return;
        lastSweepNanos = now;
        final Iterator<Map.Entry<UUID, List<Appearance>>> hulls = APPEARANCES.entrySet().iterator();
        while (hulls.hasNext()) {
            final List<Appearance> list = hulls.next().getValue();
            for (final Iterator<Appearance> it = list.iterator(); it.hasNext(); ) {
                final Appearance a = it.next();
                if (now - a.usedNanos > FORGET_NANOS) {
                    close(a);
                    it.remove();
                }
            }
            if (list.isEmpty()) hulls.remove();
        }
    }

    private static void close(final Appearance appearance) {
        if (appearance.remap != null) {
            appearance.remap.close();
            appearance.remap = null;
        }
    }

    private static void sample(
        final Appearance appearance,
        final ClientSubLevel hull,
        final ClientLevel level,
        final Pose3dc pose,
        final double[] clip,
        final double camX,
        final double camY,
        final double camZ,
        final long now
    ) {
        appearance.sampledNanos = now;
        final BoundingBox3ic bounds = hull.getPlot().getBoundingBox();
        if (bounds == null || bounds.volume() <= 0) return;

        final double minX = bounds.minX();
        final double maxX = bounds.maxX() + 1.0;
        final double minZ = bounds.minZ();
        final double maxZ = bounds.maxZ() + 1.0;

        // A 3 by 3 grid on two layers: just above the plot and through its middle.
        final double[] heights = {bounds.maxY() + 1.5, (bounds.minY() + bounds.maxY() + 1.0) * 0.5};

        double[] fractions = {0.1, 0.5, 0.9};

        final boolean sky = level.dimensionType().hasSkyLight();
        final int[] skyLights = new int[18];
        final int[] blockLights = new int[18];
        int valid = 0;
        final Vector3d coord = new Vector3d();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // The first pass skips points too close to or behind the clip plane; if that
        // leaves nothing, the second pass pushes them out to the margin instead.
        for (int pass = 0; pass < 2 && valid == 0; pass++) {
            for (final double h : heights) {
                for (final double fx : fractions) {
                    for (final double fz : fractions) {
                        pose.transformPosition(coord.set(minX + (maxX - minX) * fx, h, minZ + (maxZ - minZ) * fz));

                        if (clip != null) {
                            final double side = clip[0] * (coord.x - camX)
                                                + clip[1] * (coord.y - camY)
                                                + clip[2] * (coord.z - camZ)
                                                + clip[3];
                            if (side < CUT_MARGIN) {
                                if (pass == 0) continue;
                                coord.add(clip[0] * (CUT_MARGIN - side), clip[1] * (CUT_MARGIN - side), clip[2] * (CUT_MARGIN - side));
                            }
                        }

                        pos.set(Mth.floor(coord.x), Mth.floor(coord.y), Mth.floor(coord.z));
                        if (!level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
                        try {
                            if (level.getBlockState(pos).isSolidRender(level, pos)) continue;
                            blockLights[valid] = level.getBrightness(LightLayer.BLOCK, pos);
                            skyLights[valid] = sky ? level.getBrightness(LightLayer.SKY, pos) : 0;
                            valid++;
                        } catch (final RuntimeException ignored) {
                            // The point is skipped
                        }
                    }
                }
            }
        }
        if (valid == 0) return;

        appearance.targetSky = brightest(skyLights, valid, 3);
        appearance.targetBlock = brightest(blockLights, valid, 2);
        if (!appearance.known()) {
            appearance.sky = appearance.targetSky;
            appearance.block = appearance.targetBlock;
            appearance.easedNanos = now;
        }
    }

    /** The mean of the brightest 1/share of the first {@code valid} values (at least one). */
    private static float brightest(final int[] values, final int valid, final int share) {
        Arrays.sort(values, 0, valid);
        final int top = Math.max(1, (valid + share - 1) / share);
        int sum = 0;
        for (int i = valid - top; i < valid; i++) sum += values[i];
        return sum / (float) top;
    }

    /** Eases the displayed values toward the last sample; frame rate independent. */
    private static void ease(final Appearance appearance, final long now) {
        if (!appearance.known() || appearance.targetSky < 0) return;
        final double dt = Math.min(0.25, (now - appearance.easedNanos) / 1.0e9);
        appearance.easedNanos = now;
        if (dt <= 0) return;
        final float f = (float) (1.0 - Math.exp(-dt / EASE_SECONDS));
        appearance.sky += (appearance.targetSky - appearance.sky) * f;
        appearance.block += (appearance.targetBlock - appearance.block) * f;
    }

    // Remapping

    /**
     * (Re)builds the appearance texture: column i is the real lightmap read bilinearly at
     * block level max(i + 0.5, ambient block) and at the ambient sky level. Rebuilt only
     * when the ambient pair or the lightmap rows it reads change.
     */
    private static DynamicTexture remapFor(final Appearance appearance, final LightTexture lightTexture) {
        final NativeImage source = ((LightTextureAccessor) lightTexture).mic$lightPixels();
        if (source == null || source.getWidth() != 16 || source.getHeight() != 16) return null;

        final float block = Math.clamp(appearance.block, 0.5f, 15.5f);
        final float sky = Math.clamp(appearance.sky, 0.5f, 15.5f);

        final long signature = signature(source, block, sky);
        if (appearance.remap != null && signature == appearance.remapSignature) return appearance.remap;

        if (appearance.remap == null) appearance.remap = new DynamicTexture(16, 16, false);
        final NativeImage pixels = appearance.remap.getPixels();
        if (pixels == null) return null;

        for (int column = 0; column < 16; column++) {
            final float blockLevel = Math.max(column + 0.5f, block);
            final int rgba = sampleLightmap(source, blockLevel, sky);
            for (int row = 0; row < 16; row++) pixels.setPixelRGBA(column, row, rgba);
        }
        appearance.remap.upload();

        // Linear filtering, clamped at the edges.
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        appearance.remapSignature = signature;
        return appearance.remap;
    }

    /** Bilinear read of the vanilla lightmap at a fractional block level and sky level. */
    private static int sampleLightmap(final NativeImage source, final float blockLevel, final float skyLevel) {
        final float bx = Math.clamp(blockLevel, 0.5f, 15.5f) - 0.5f;
        final float sy = Math.clamp(skyLevel, 0.5f, 15.5f) - 0.5f;
        final int x0 = (int) bx;
        final int y0 = (int) sy;
        final int x1 = Math.min(15, x0 + 1);
        final int y1 = Math.min(15, y0 + 1);
        final float fx = bx - x0;
        final float fy = sy - y0;

        final int c00 = source.getPixelRGBA(x0, y0);
        final int c10 = source.getPixelRGBA(x1, y0);
        final int c01 = source.getPixelRGBA(x0, y1);
        final int c11 = source.getPixelRGBA(x1, y1);

        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            final float top = ((c00 >>> shift) & 0xff) * (1 - fx) + ((c10 >>> shift) & 0xff) * fx;
            final float bottom = ((c01 >>> shift) & 0xff) * (1 - fx) + ((c11 >>> shift) & 0xff) * fx;
            out |= (Math.round(top * (1 - fy) + bottom * fy) & 0xff) << shift;
        }
        return out;
    }

    private static long signature(final NativeImage source, final float block, final float sky) {
        // The ambient pair plus the two lightmap rows the sky level blends between.
        long hash = Math.round(block * 64.0f) * 1000003L + Math.round(sky * 64.0f);
        final int sy0 = Math.min(15, (int) (sky - 0.5f));
        final int sy1 = Math.min(15, sy0 + 1);
        for (int x = 0; x < 16; x++) {
            hash = hash * 31L + source.getPixelRGBA(x, sy0);
            hash = hash * 31L + source.getPixelRGBA(x, sy1);
        }
        return hash;
    }

    // Draw bracketing

    /**
     * Prepares the lighting for one hull draw: samples and eases the hull's appearance,
     * then binds its remapped lightmap on the shader's lightmap unit or, for a shaderpack
     * program without a usable sampler, rewrites its lightmap texture matrix.
     * {@link #end()} undoes it.
     */
    public static void begin(final ClientSubLevel hull, final Pose3dc pose, final double[] clip,
                             final double camX, final double camY, final double camZ,
                             final ShaderInstance shader, final RenderType layer) {
        bound = BOUND_NOTHING;
        if (failed || !SubLevelForeignSkyLight.perDraw()) return;
        try {
            final Minecraft mc = Minecraft.getInstance();
            final ClientLevel level = mc.level;
            if (level == null) return;
            final boolean pack = ShaderPacks.inUse();
            // Shaderpack shadow passes are left alone.
            final boolean shadowPass = pack && ShaderPacks.renderingShadowPass();
            if (shadowPass) return;
            final Route route = routeOf(shader);
            int textureUnit = route.vanillaUnit;
            // A shader that is not vanilla's gives its sampler unit through the uniform.
            if (textureUnit < 0 && route.samplerLocation >= 0)
                textureUnit = GL20.glGetUniformi(route.program, route.samplerLocation);
            // Nothing to rewrite: note it for a shaderpack or the standard terrain layers.
            if (textureUnit < 0 && route.matrixLocation < 0) {
                if (pack || layer == RenderType.solid() || layer == RenderType.cutoutMipped()
                    || layer == RenderType.cutout() || layer == RenderType.translucent())
                    SubLevelForeignSkyLight.notePerDrawUnsupported(String.valueOf(layer));
                return;
            }

            final long now = System.nanoTime();
            final Appearance appearance = appearanceFor(hull.getUniqueId(), level.dimension(), pose, now);
            if (!appearance.known() || now - appearance.sampledNanos > SAMPLE_INTERVAL_NANOS)
                sample(appearance, hull, level, pose, clip, camX, camY, camZ, now);
            ease(appearance, now);
            if (!appearance.known()) return;

            if (textureUnit >= 0 && textureUnit <= 11) {
                final int saved = RenderSystem.getShaderTexture(2);
                final int previous = GlStateManager._getActiveTexture();
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + textureUnit);
                try {
                    final DynamicTexture remap = remapFor(appearance, mc.gameRenderer.lightTexture());
                    if (remap == null) {
                        RenderSystem.bindTexture(saved);
                    } else {
                        RenderSystem.bindTexture(remap.getId());
                        restoreTexture = saved;
                        boundUnit = textureUnit;
                        bound = BOUND_TEXTURE;
                    }
                } finally {
                    RenderSystem.activeTexture(previous);
                }
            } else if (route.matrixLocation >= 0) {
                // Block light is raised to at least the ambient block level and sky light
                // is fixed at the ambient sky level.
                final float block = Math.clamp(appearance.block, 0.0f, 15.0f);
                final float sky = Math.clamp(appearance.sky, 0.0f, 15.0f);
                System.arraycopy(STOCK_MATRIX, 0, MATRIX, 0, 16);
                MATRIX[0] = (1.0f - block / 15.0f) * (1.0f / 256.0f);
                MATRIX[5] = 0.0f;
                MATRIX[12] = 1.0f / 32.0f + block * (1.0f / 16.0f);
                MATRIX[13] = 1.0f / 32.0f + sky * (1.0f / 16.0f);
                GL20.glUniformMatrix4fv(route.matrixLocation, false, MATRIX);
                boundMatrixLocation = route.matrixLocation;
                bound = BOUND_MATRIX;
            }

            sweep(now);
        } catch (final Throwable t) {
            fail("lighting a hull draw", t);
        }
    }

    /** Restores the lightmap texture or the stock lightmap matrix that {@link #begin} replaced. */
    public static void end() {
        final int was = bound;
        if (was == BOUND_NOTHING) return;
        bound = BOUND_NOTHING;
        try {
            if (was == BOUND_TEXTURE) bindTexture(boundUnit, restoreTexture);
            else GL20.glUniformMatrix4fv(boundMatrixLocation, false, STOCK_MATRIX);
        } catch (final Throwable t) {
            fail("restoring the lightmap after a hull draw", t);
        }
    }

    /**
     * The hull's ambient at the appearance nearest the pose in that dimension, packed as
     * {@code sky << 4 | block}, or -1 when none is known there.
     */
    public static int ambientAt(final ClientSubLevel hull, final ResourceKey<Level> dimension, final Pose3dc pose) {
        final List<Appearance> list = APPEARANCES.get(hull.getUniqueId());
        if (list == null) return -1;
        final Appearance a = nearest(list, dimension, pose);
        return a == null || !a.known() ? -1 : (Math.clamp(Math.round(a.sky), 0, 15) << 4)
                                               | Math.clamp(Math.round(a.block), 0, 15);
    }

    private static void bindTexture(final int unit, final int texture) {
        final int previous = GlStateManager._getActiveTexture();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0 + unit);
        RenderSystem.bindTexture(texture);
        RenderSystem.activeTexture(previous);
    }

    private static Route routeOf(final ShaderInstance shader) {
        final int program = shader.getId();
        Route route = ROUTES.get(shader);
        if (route != null && route.program == program) return route;
        route = new Route();
        route.program = program;
        // A vanilla shader lists its samplers; any other program is asked through GL.
        if (shader.getClass() == ShaderInstance.class) {
            final List<String> samplers = ((ShaderInstanceSamplerAccessor) shader).mic$samplerNames();
            route.vanillaUnit = samplers == null ? -1 : samplers.indexOf("Sampler2");
        } else if (program > 0 && GL20.glIsProgram(program)) {
            route.samplerLocation = GL20.glGetUniformLocation(program, "Sampler2");
            route.matrixLocation = GL20.glGetUniformLocation(program, "iris_LightmapTextureMatrix");
        }
        ROUTES.put(shader, route);
        return route;
    }

    private static void fail(final String during, final Throwable t) {
        failed = true;
        bound = BOUND_NOTHING;
        ImmersivePortalsSablePatch.LOGGER.error(
            "[Make it Compatible: Immersive Portals / Immersive Portals x Sable] per-draw"
                + " hull lighting failed while {} and is switched off for this session;"
                + " hulls go back to one baked light value each.", during, t);
        SubLevelForeignSkyLight.requestImmediateRefresh();
    }

    static boolean failed() {
        return failed;
    }
}
