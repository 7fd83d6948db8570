/*
 * Checks that the config helpers answer true before any file is loaded. It then writes a
 * cynera-common.toml with all three keys and loads it, after which each helper answers false.
 * Setting straddleSideArms to SPLIT_AT_PLANE is what turns sideArmsStayReal off.
 */
package dev.cynera.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.ModLoad;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CyneRaConfigTest {

    @TempDir
    Path configDir;

    @Test
    void helpersAnswerDefaultsUntilLoadedThenTheFile() throws Exception {
        ModLoad.mods("cynera");
        ModLoad load = ModLoad.construct();
        assertTrue(CyneRaConfig.sideArmsStayReal());
        assertTrue(CyneRaConfig.hullLightPerPortalSide());
        assertTrue(CyneRaConfig.balloonLiftContinuity());

        Files.writeString(configDir.resolve("cynera-common.toml"), """
                straddleSideArms = SPLIT_AT_PLANE
                hullLightPerPortalSide = false
                balloonLiftContinuity = false
                """);
        // The file must exist before this call; loading reads it for each config the construction
        // registered.
        load.loadConfig(configDir);
        assertFalse(CyneRaConfig.sideArmsStayReal());
        assertFalse(CyneRaConfig.hullLightPerPortalSide());
        assertFalse(CyneRaConfig.balloonLiftContinuity());
    }
}
