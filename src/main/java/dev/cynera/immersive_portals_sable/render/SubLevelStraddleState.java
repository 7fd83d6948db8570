package dev.cynera.immersive_portals_sable.render;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayDeque;
import java.util.Deque;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Shared state for straddle projection draws: a stack of active projections and a stack of
 * clip-plane overrides, consulted while a sub-level is drawn.
 */
public final class SubLevelStraddleState {
    /**
     * One active projection: the sub-level being drawn, the pose it is drawn at, and the
     * portal it is projected through.
     */
    private record Projection(ClientSubLevel subLevel, Pose3dc mappedPose, Portal portal) {
    }

    private static final Deque<Projection> STACK = new ArrayDeque<>();

    private SubLevelStraddleState() {
    }

    public static void push(ClientSubLevel subLevel, Pose3dc mappedPose, Portal portal) {
        STACK.push(new Projection(subLevel, mappedPose, portal));
    }

    public static void pop() {
        STACK.pop();
    }

    /** The mapped pose if the innermost projection is for this hull, otherwise null. */
    public static Pose3dc mappedPoseFor(ClientSubLevel subLevel) {
        if (STACK.isEmpty()) {
            return null;
        }
        Projection top = STACK.peek();
        return top.subLevel() == subLevel ? top.mappedPose() : null;
    }

    /** The portal of the innermost projection if it is for this hull, otherwise null. */
    public static Portal projectionPortalFor(ClientSubLevel subLevel) {
        if (STACK.isEmpty()) {
            return null;
        }
        Projection top = STACK.peek();
        return top.subLevel() == subLevel ? top.portal() : null;
    }

    /** True while any straddle projection is active. */
    public static boolean isProjecting() {
        return !STACK.isEmpty();
    }

    /** Clip-plane equations that override the default clip while pushed; innermost on top. */
    private static final Deque<double[]> CLIP_OVERRIDES = new ArrayDeque<>();

    public static void pushClipOverride(double[] equation) {
        CLIP_OVERRIDES.push(equation);
    }

    public static void popClipOverride() {
        CLIP_OVERRIDES.pop();
    }

    /** The innermost clip override, or null while none is pushed. */
    public static double[] clipOverride() {
        return CLIP_OVERRIDES.peek();
    }
}
