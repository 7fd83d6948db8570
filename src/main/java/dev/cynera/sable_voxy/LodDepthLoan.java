package dev.cynera.sable_voxy;

import dev.cynera.CyneRa;

/**
 * Lends voxy's LOD depth to the passes that draw sub-levels behind LODs: read at most once per
 * frame through {@link VoxyLodDepth}, and dropped at each frame start.
 */
public final class LodDepthLoan {

    private static final VoxyLodDepth.Frame FRAME = new VoxyLodDepth.Frame();

    private static VoxyLodDepth reader;
    private static Class<?> readerClass;
    /** Set after a reflective failure; the loan then stays off. */
    private static boolean failed;
    private static boolean readThisFrame;
    private static boolean available;

    private LodDepthLoan() {
    }

    /** Frame start: the next {@link #borrow} reads voxy's depth again. */
    public static void onFrameStart() {
        readThisFrame = false;
        available = false;
    }

    /**
     * This frame's LOD depth of voxy's render system, or {@code null} when voxy has none this
     * frame. Only the first call of a frame reads it.
     */
    static VoxyLodDepth.Frame borrow(Object renderSystem) {
        if (failed || renderSystem == null) {
            return null;
        }
        if (!readThisFrame) {
            readThisFrame = true;
            try {
                if (readerClass != renderSystem.getClass()) {
                    reader = new VoxyLodDepth(renderSystem.getClass());
                    readerClass = renderSystem.getClass();
                }
                available = reader.read(renderSystem, FRAME);
            } catch (ReflectiveOperationException | RuntimeException e) {
                failed = true;
                available = false;
                CyneRa.LOGGER.warn("[Make it Compatible: Sable x Voxy] voxy's LOD depth is unreadable; sub-levels draw without it.", e);
            }
        }
        return available ? FRAME : null;
    }
}
