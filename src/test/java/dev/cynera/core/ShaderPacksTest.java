/*
 * Checks that ShaderPacks answers from the IrisApi flags only after it has found Iris loaded. The
 * presence answer sits in the static irisPresent field, so the test clears it by reflection before
 * switching the mod list to Iris.
 */
package dev.cynera.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.ModLoad;

import java.lang.reflect.Field;

import net.irisshaders.iris.api.v0.IrisApi;

import org.junit.jupiter.api.Test;

class ShaderPacksTest {

    @Test
    void answersFromIrisOnlyWhenIrisIsLoaded() throws Exception {
        IrisApi.getInstance().shaderPackInUse = true;
        IrisApi.getInstance().renderingShadowPass = true;
        // Both Iris flags are already true here, yet the answer stays false.
        assertFalse(ShaderPacks.renderingShadowPass(), "false until inUse() has checked for Iris");
        ModLoad.mods("sable");
        assertFalse(ShaderPacks.inUse(), "Iris absent");
        assertFalse(ShaderPacks.renderingShadowPass());

        Field checked = ShaderPacks.class.getDeclaredField("irisPresent");
        checked.setAccessible(true);
        checked.set(null, null); // a launch with Iris
        ModLoad.mods("iris");
        assertTrue(ShaderPacks.inUse());
        assertTrue(ShaderPacks.renderingShadowPass());
        IrisApi.getInstance().shaderPackInUse = false;
        IrisApi.getInstance().renderingShadowPass = false;
        assertFalse(ShaderPacks.inUse());
        assertFalse(ShaderPacks.renderingShadowPass());
    }
}
