package dev.cynera.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The mod's settings (a common config: the server reads balloon lift and side arms too).
 *
 * <p>The static helpers are read from hot server and client paths: until the config has
 * loaded they answer with the defaults.
 */
public final class CyneRaConfig {

    /** How a hull straddling a portal treats the parts beside the doorway. */
    public enum StraddleSideArms {
        /** Side arms that do not fit through the doorway stay real on the entry side. */
        STAY_REAL,
        /** Everything past the portal plane counts as crossed, side arms included. */
        SPLIT_AT_PLANE
    }

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue DEBUG_LOGGING;
    public static final ModConfigSpec.EnumValue<StraddleSideArms> STRADDLE_SIDE_ARMS;
    public static final ModConfigSpec.BooleanValue HULL_LIGHT_PER_PORTAL_SIDE;
    public static final ModConfigSpec.BooleanValue BALLOON_LIFT_CONTINUITY;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        DEBUG_LOGGING = builder
                .comment("Emit the mod's diagnostic trace/debug/info log lines (always on in dev runs).")
                .define("debugLogging", false);
        STRADDLE_SIDE_ARMS = builder
                .comment("Parts of a straddling hull beside the doorway: STAY_REAL or SPLIT_AT_PLANE.")
                .defineEnum("straddleSideArms", StraddleSideArms.STAY_REAL);
        HULL_LIGHT_PER_PORTAL_SIDE = builder
                .comment("Light a hull drawn through a portal by the level on each side of the portal.")
                .define("hullLightPerPortalSide", true);
        BALLOON_LIFT_CONTINUITY = builder
                .comment("Keep Aeronautics balloon lift continuous when a hull crosses a portal.")
                .define("balloonLiftContinuity", true);
        SPEC = builder.build();
    }

    private CyneRaConfig() {
    }

    /** Whether side arms stay real (false when {@code straddleSideArms = SPLIT_AT_PLANE}). */
    public static boolean sideArmsStayReal() {
        return value(STRADDLE_SIDE_ARMS) != StraddleSideArms.SPLIT_AT_PLANE;
    }

    public static boolean hullLightPerPortalSide() {
        return value(HULL_LIGHT_PER_PORTAL_SIDE);
    }

    public static boolean balloonLiftContinuity() {
        return value(BALLOON_LIFT_CONTINUITY);
    }

    private static <T> T value(ModConfigSpec.ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
}
