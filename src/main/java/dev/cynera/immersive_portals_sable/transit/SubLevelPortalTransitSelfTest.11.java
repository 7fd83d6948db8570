/*
 * Holds the shared static state of an in-world portal-transit self-test: one phase marker, a pass
 * flag and often a "ran" flag per leg, and the sub-levels, portals and armor stands the legs
 * create. finish() sets the phase to DONE and logs one summary line with a PASS/FAIL token per
 * result slot. It then logs a note for each leg whose "ran" flag is still false, and one for
 * nether-only mode. cleanup() tears down every tracked object and nulls the references. Because
 * all state is static, one run's leftovers stay visible to the next run until cleanup() clears
 * them.
 */
package dev.cynera.immersive_portals_sable.transit;

import dev.cynera.immersive_portals_sable.ImmersivePortalsSablePatch;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import java.util.Locale;
import net.minecraft.world.entity.decoration.ArmorStand;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * In-world self-test proving that a portal transit carries a sub-level across an Immersive Portals
 * portal. Each leg records a PASS/FAIL verdict; the conclusion logs every verdict and explains which
 * legs never ran, so their FAILs are known to be vacuous.
 */
public final class SubLevelPortalTransitSelfTest {
    /** Nether-only mode: every same-dimension leg is skipped. */
    private static final boolean NETHER_ONLY;
    /**
     * Current stage of the run; finish() is where it becomes DONE.
     */
    private static Phase phase;
    /**
     * Pass flags start false and become true only when a leg records success, so a leg that never
     * reports shows FAIL in the summary.
     */
    private static boolean sameDimPassed;
    private static boolean crossDimPassed;
    private static boolean ridersPassed;
    private static boolean relocationPassed;
    private static boolean chainPassed;
    private static boolean chainRidersPassed;
    private static boolean chainFastPassed;
    private static boolean chainNetherPassed;
    /**
     * The *Ran flags let finish() tell a leg that ran and failed apart from one that never
     * started, whose FAIL it marks as vacuous.
     */
    private static boolean chainNetherRan;
    private static boolean realNetherPassed;
    private static boolean realNetherRan;
    private static boolean fakeSideBuildPassed;
    /**
     * The sub-level being carried; cleanup() removes it through its level's server container
     * unless it is already removed.
     */
    private static ServerSubLevel testSubLevel;
    private static Portal testPortal;
    private static Portal testPortalB;
    private static final List<Portal> extraFramePortals;
    /**
     * Sub-level occupying a slot for the relocation leg; cleanup() removes it only when the next
     * flag is false.
     */
    private static ServerSubLevel slotBlocker;
    /**
     * True when the blocker belongs to the world rather than to the test, so cleanup() drops the
     * reference without removing the sub-level.
     */
    private static boolean blockerIsWorldResident;
    /**
     * Stand-mounted passengers; cleanup() discards their stands and nulls both probes.
     */
    private static RiderProbe bowRider;
    private static RiderProbe sternRider;
    /**
     * Interaction sub-results; all seven share the single interactionRan flag below.
     */
    private static boolean interactTrueBreakPassed;
    private static boolean interactPlacePassed;
    private static boolean interactStealPassed;
    private static boolean interactGhostPassed;
    private static boolean interactAperturePassed;
    private static boolean interactTrueJumpPassed;
    private static boolean interactGhostJumpPassed;
    private static boolean interactionRan;
    private static boolean anchorReloadPassed;
    private static boolean anchorLegRan;
    /**
     * Stand that cleanup() discards if present.
     */
    private static ArmorStand anchorObserver;
    private static boolean ridePassed;
    private static boolean rideLegRan;
    /**
     * Probes on each side of the portal; cleanup() discards their stands.
     */
    private static WrongSideProbe originLurker;
    private static WrongSideProbe destLurker;
    private static boolean wrongSidePassed;
    private static boolean lshapeLegRan;
    private static boolean lshapePassed;
    private static boolean breakoffPassed;
    private static boolean breakoffLegRan;
    private static boolean slowpassLegRan;
    private static boolean slowpassScaledRan;
    /** Plain slow-pass results: backside, commit, driven, anchors, overpass. */
    private static final boolean[] slowpassPlain;
    /** Scaled slow-pass results, in the same order as {@link #slowpassPlain}. */
    private static final boolean[] slowpassScaledResults;

    /**
     * Stages of the run; finish() only ever sets DONE, the last constant.
     */
    private enum Phase {WAITING, SAME_DIM, SAME_DIM_RIDERS, CHAIN, CHAIN_FAST, CHAIN_NETHER, LSHAPE,
        INTERACTION, ANCHOR_RELOAD, RIDE, CROSS_DIM, CROSS_DIM_RELOCATED, BREAKOFF, SLOWPASS,
        REAL_NETHER, DONE}

    /**
     * Phase is set to DONE before any logging, so the state is final even if a log call throws.
     */
    private static void finish() {
        phase = Phase.DONE;
        // Placeholders are filled strictly in argument order, so adding a result means adding both
        // a {} and an argument at the same position. Some slots use an inline ternary and others
        // verdict(); both yield the same token.
        ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST finished: same-dimension {} / " +
                        "riders (bow+stern) {} / wrong-side lurkers {} / double-portal chain {} / " +
                        "chain riders {} / fast chain {} / cross-dimension chain {} / L-shape arm {} / " +
                        "interaction (break {} place {} theft {} ghost {} " +
                        "aperture {} jumpTrue {} jumpGhost {}) / anchor-reload {} / " +
                        "local rider {} / cross-dimension {} / " +
                        "occupied-slot relocation {} / straddle break-off {} / " +
                        "slow-pass (backside {} commit {} driven {} anchors {} overpass {}) / " +
                        "scaled slow-pass (backside {} commit {} driven {} anchors {} overpass {}) / " +
                        "real-nether support {} / fake-side build {}.",
                sameDimPassed ? "PASS" : "FAIL", ridersPassed ? "PASS" : "FAIL",
                wrongSidePassed ? "PASS" : "FAIL", chainPassed ? "PASS" : "FAIL",
                chainRidersPassed ? "PASS" : "FAIL",
                chainFastPassed ? "PASS" : "FAIL", verdict(chainNetherPassed), verdict(lshapePassed),
                verdict(interactTrueBreakPassed), verdict(interactPlacePassed),
                verdict(interactStealPassed), verdict(interactGhostPassed),
                verdict(interactAperturePassed), verdict(interactTrueJumpPassed),
                verdict(interactGhostJumpPassed), verdict(anchorReloadPassed),
                verdict(ridePassed), crossDimPassed ? "PASS" : "FAIL",
                relocationPassed ? "PASS" : "FAIL", verdict(breakoffPassed),
                verdict(slowpassPlain[0]), verdict(slowpassPlain[1]), verdict(slowpassPlain[2]),
                verdict(slowpassPlain[3]), verdict(slowpassPlain[4]),
                verdict(slowpassScaledResults[0]), verdict(slowpassScaledResults[1]),
                verdict(slowpassScaledResults[2]), verdict(slowpassScaledResults[3]),
                verdict(slowpassScaledResults[4]), verdict(realNetherPassed),
                verdict(fakeSideBuildPassed));
        // Each note follows the summary line, so a reader sees the FAIL first and its explanation
        // after. For example, breakoffLegRan false with breakoffPassed false gives "straddle
        // break-off FAIL" plus this note.
        if (!breakoffLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (straddle break-off leg never ran - its FAIL above is vacuous.)");
        }
        if (!slowpassLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (slow-pass/backside leg never ran - its five FAILs above are vacuous.)");
        }
        if (!slowpassScaledRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (scaled slow-pass run never ran - sable-scale absent or the plain run aborted; its five FAILs above are vacuous.)");
        }
        if (!realNetherRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (real-nether support leg never ran - its FAIL above is vacuous.)");
        }
        if (!chainNetherRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (cross-dimension chain leg never ran - its FAIL above is vacuous.)");
        }
        if (!lshapeLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (L-shape leg never ran - its FAIL above is vacuous.)");
        }
        if (!interactionRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (interaction leg never ran - its five FAILs above are vacuous.)");
        }
        if (!anchorLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (anchor-reload leg never ran - its FAIL above is vacuous.)");
        }
        if (!rideLegRan) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (ride leg never ran - its FAIL above is vacuous.)");
        }
        // Logged whenever the mode is on, whatever the same-dimension flags hold.
        if (NETHER_ONLY) {
            ImmersivePortalsSablePatch.LOGGER.info("[Make it Compatible: Immersive Portals / Immersive Portals x Sable] TRANSIT SELF-TEST: (nether-only mode - every same-dimension leg was skipped; their FAILs above are vacuous.)");
        }
    }

    /**
     * Maps the flag to the same PASS/FAIL token used throughout the summary.
     */
    private static String verdict(boolean passed) {
        return passed ? "PASS" : "FAIL";
    }

    /**
     * Every reference is null-checked and then nulled, so a second call finds nothing left to tear
     * down.
     */
    private static void cleanup() {
        // If the level's container is not a ServerSubLevelContainer, removal is skipped, but the
        // reference is still cleared below.
        if (testSubLevel != null && !testSubLevel.isRemoved()
                && SubLevelContainer.getContainer(testSubLevel.getLevel()) instanceof ServerSubLevelContainer c) {
            c.removeSubLevel(testSubLevel, SubLevelRemovalReason.REMOVED);
        }
        testSubLevel = null;
        if (slotBlocker != null) {
            // A world-resident blocker belongs to the world and is left in place.
            if (!blockerIsWorldResident && !slotBlocker.isRemoved()
                    && SubLevelContainer.getContainer(slotBlocker.getLevel()) instanceof ServerSubLevelContainer c) {
                c.removeSubLevel(slotBlocker, SubLevelRemovalReason.REMOVED);
            }
            slotBlocker = null;
        }
        if (testPortal != null) {
            testPortal.discard();
            testPortal = null;
        }
        if (testPortalB != null) {
            testPortalB.discard();
            testPortalB = null;
        }
        // Frame portals are discarded first and the list is cleared afterwards, so the loop never
        // changes the list while iterating it.
        for (Portal framePortal : extraFramePortals) {
            framePortal.discard();
        }
        extraFramePortals.clear();
        // Stands are discarded before the probe fields are nulled, because the helpers reach the
        // stands through the probes.
        discardRider(bowRider);
        discardRider(sternRider);
        bowRider = null;
        sternRider = null;
        discardLurker(originLurker);
        discardLurker(destLurker);
        originLurker = null;
        destLurker = null;
        if (anchorObserver != null) {
            anchorObserver.discard();
            anchorObserver = null;
        }
    }

    /**
     * Accepts a null probe or a probe without a stand and does nothing in that case.
     */
    private static void discardLurker(WrongSideProbe lurker) {
        if (lurker != null && lurker.stand != null) {
            lurker.stand.discard();
        }
    }

    /**
     * Same null handling as discardLurker, for rider probes.
     */
    private static void discardRider(RiderProbe rider) {
        if (rider != null && rider.stand != null) {
            rider.stand.discard();
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale is; for example
     * 12.34 becomes "12.3".
     */
    private static String format(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }

    /**
     * Spawn position, a caught flag and a reason string for one stand; only its stand is used by
     * the code shown here.
     */
    private static final class WrongSideProbe {
        ArmorStand stand;
        String name;
        /**
         * Coordinates recorded for the stand's spawn point.
         */
        double spawnX, spawnY, spawnZ;
        /**
         * Set together with caughtWhy, which holds a text reason.
         */
        boolean caught;
        String caughtWhy;
    }

    /** One carried passenger's stand-mounted carry observation window. */
    private static final class RiderProbe {
        /**
         * Stand carrying the observation; cleanup() discards it through discardRider.
         */
        ArmorStand stand;
        String name;
        /**
         * Tick counters for the observation window and for grounded ticks within it.
         */
        int windowTicks;
        int groundedTicks;
        /**
         * Largest drop seen during the window.
         */
        double maxDrop;
        boolean passed;
    }
}
