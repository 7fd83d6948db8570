package dev.cynera.sable_voxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * reads voxy's depth target via its renderer internals, through reflection
 * resolved lazily per pipeline class.
 *
 * <p>Geometry lands in {@link Frame#lodToVanilla}: the LOD ndc mapped to
 * vanilla's clip space, computed as vanillaProjection * modelView * MVP⁻¹ from
 * voxy's viewport.
 */
final class VoxyLodDepth {

    static final class Frame {
        /** voxy's depth texture id. */
        int depthTexture;
        /** lod-ndc → vanilla-clip, column-major (joml). */
        final float[] lodToVanilla = new float[16];
        /** voxy's current viewport, pixels. */
        int width;
        int height;
        /** voxy writes only a viewport-sized corner of the depth texture; sample it viewport-normalized. */
        boolean cornerOnly;
    }

    private final Field pipeline;
    private final Method getViewport;
    private Class<?> irisPipelineClass, plainPipelineClass;
    private Field data, renderToVanillaDepth, useViewportDims;
    /** when deferTranslucency is set, depth is read from the opaque fb instead of fbTranslucent. */
    private Field deferTranslucency, fbOpaque, fbTranslucent;
    private Method getDepthTex;
    private Field textureId, viewportWidth, viewportHeight, viewportVanillaProjection, viewportModelView, viewportMvp;

    /** scratch matrices, reused across reads. */
    private final Matrix4d scratchA = new Matrix4d(), scratchB = new Matrix4d();
    private final Matrix4f scratchF = new Matrix4f();

    VoxyLodDepth(Class<?> renderSystem) throws ReflectiveOperationException {
        this.pipeline = declared(renderSystem, "pipeline");
        this.getViewport = renderSystem.getMethod("getViewport");
    }

    /**
     * @return {@code false} when voxy has no usable depth this frame. Reflective failures propagate.
     */
    boolean read(Object renderSystem, Frame out) throws ReflectiveOperationException {
        Object pipe = this.pipeline.get(renderSystem);
        if (pipe == null || !this.resolvePipeline(pipe.getClass())) {
            return false;
        }
        Object packData = this.data.get(pipe);
        /*
         * when voxy renders into vanilla's depth there is no separate target to read.
         */
        if (packData == null || this.renderToVanillaDepth.getBoolean(packData)) {
            return false;
        }
        /*
         * with deferred translucency the depth is taken from the opaque fb.
         */
        boolean translucentsLater = this.deferTranslucency != null && this.deferTranslucency.getBoolean(pipe);
        Object framebuffer = translucentsLater ? this.fbOpaque.get(pipe) : this.fbTranslucent.get(pipe);
        Object texture = framebuffer == null ? null : this.getDepthTex.invoke(framebuffer);
        if (texture == null) {
            return false;
        }
        int id = this.textureId.getInt(texture);
        if (id == 0) {
            return false;
        }
        Object viewport = this.getViewport.invoke(renderSystem);
        if (viewport == null) {
            return false;
        }
        if (this.viewportMvp == null) {
            /*
             * looked up once, from the first viewport seen.
             */
            Class<?> viewportClass = viewport.getClass();
            this.viewportWidth = viewportClass.getField("width");
            this.viewportHeight = viewportClass.getField("height");
            this.viewportVanillaProjection = viewportClass.getField("vanillaProjection");
            this.viewportModelView = viewportClass.getField("modelView");
            this.viewportMvp = viewportClass.getField("MVP");
        }
        out.width = this.viewportWidth.getInt(viewport);
        out.height = this.viewportHeight.getInt(viewport);
        if (out.width <= 0 || out.height <= 0) {
            return false;
        }
        out.cornerOnly = this.useViewportDims != null && this.useViewportDims.getBoolean(packData);

        this.scratchA.set((Matrix4fc) this.viewportVanillaProjection.get(viewport))
                .mul(this.scratchB.set((Matrix4fc) this.viewportModelView.get(viewport)));
        this.scratchB.set((Matrix4fc) this.viewportMvp.get(viewport)).invert();
        this.scratchA.mul(this.scratchB);
        if (!this.scratchA.isFinite()) {
            return false;
        }
        this.scratchF.set(this.scratchA).get(out.lodToVanilla);
        out.depthTexture = id;
        return true;
    }

    private boolean resolvePipeline(Class<?> current) throws ReflectiveOperationException {
        if (current == this.irisPipelineClass) {
            return true;
        }
        if (current == this.plainPipelineClass) {
            return false;
        }
        /*
         * The iris variant carries `data` (voxy's render state) and
         * fbTranslucent; absence of either is treated as the plain pipeline.
         */
        Field data = find(current, "data");
        Field fbTranslucent = find(current, "fbTranslucent");
        if (data == null || fbTranslucent == null) {
            this.plainPipelineClass = current;
            return false;
        }
        this.renderToVanillaDepth = data.getType().getField("renderToVanillaDepth");
        this.useViewportDims = find(data.getType(), "useViewportDims");
        this.fbOpaque = declared(current, "fb");
        this.deferTranslucency = find(current, "deferTranslucency");
        this.getDepthTex = fbTranslucent.getType().getMethod("getDepthTex");
        this.textureId = this.getDepthTex.getReturnType().getField("id");
        this.data = data;
        this.fbTranslucent = fbTranslucent;
        /* last, so a throw above leaves later calls re-resolving. */
        this.irisPipelineClass = current;
        return true;
    }

    private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
        Field field = find(type, name);
        if (field == null) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        return field;
    }

    /** walks the class hierarchy up to Object. */
    private static Field find(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
