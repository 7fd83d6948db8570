/*
 * Tests how DebugLogging.enabled() decides and how DebugGatedLogger follows it. The first test
 * steps through its cases in order on shared static state. Production with no config loaded is
 * off, and a loaded file can switch it on. A saved false switches it off again, and setting
 * production false then falls back to the dev default, which is on. While logging is off, info and
 * debug are dropped but warn and error still print, including the exception. The second test sets
 * cynera.debug_log and reads enabled() in a fresh class loader, so each value meets a newly
 * initialised DebugLogging.
 */
package dev.cynera.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cynera.ModLoad;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class DebugLoggingTest {

    @TempDir
    Path configDir;

    @Test
    void configSwitchAndDevDefaultGateTheLogger() throws Exception {
        FMLEnvironment.production = true;
        ModLoad.mods("cynera");
        ModLoad load = ModLoad.construct();
        assertFalse(DebugLogging.enabled(), "production, config not loaded: off");

        Files.writeString(configDir.resolve("cynera-common.toml"), "debugLogging = true\n");
        load.loadConfig(configDir);
        assertTrue(DebugLogging.enabled(), "debugLogging = true through the config loading event");

        DebugGatedLogger logger = new DebugGatedLogger(LoggerFactory.getLogger("gate-test"));
        String out = ModLoad.capturedLog(() -> logger.info("shown {}", 1));
        assertTrue(out.contains("shown 1"), out);

        // Setting and saving the spec changes enabled() without another loadConfig call.
        CyneRaConfig.DEBUG_LOGGING.set(false);
        CyneRaConfig.SPEC.save();
        assertFalse(DebugLogging.enabled(), "reloaded off");
        out = ModLoad.capturedLog(() -> {
            logger.info("hidden info");
            logger.debug("hidden debug");
            logger.warn("warned {}", 2, new IllegalStateException("boom"));
            logger.error("failed");
        });
        assertFalse(out.contains("hidden"), out);
        assertTrue(out.contains("warned 2") && out.contains("boom") && out.contains("failed"), out);

        FMLEnvironment.production = false;
        assertTrue(DebugLogging.enabled(), "dev runs default on");
    }

    @Test
    void forcedSwitchWinsOverConfigAndDevDefault() throws Exception {
        // Production false would default on, so "off" giving false shows the property wins. "YES"
        // giving true under production shows the value is matched regardless of case. "maybe" is
        // not recognised and falls back to the dev default of production false, which is true.
        assertEquals(Boolean.FALSE, enabledWith("off", false));
        assertEquals(Boolean.TRUE, enabledWith("YES", true));
        assertEquals(Boolean.TRUE, enabledWith("maybe", false), "an unknown value leaves the dev default");
    }

    /** DebugLogging.enabled() in a fresh class loader, with -Dcynera.debug_log set. */
    private static Object enabledWith(String value, boolean production) throws Exception {
        System.setProperty("cynera.debug_log", value);
        URL classes = DebugLogging.class.getProtectionDomain().getCodeSource().getLocation();
        // With a null parent, dev.cynera and FML classes go through this loader's own lookup and
        // get fresh statics. Every other class comes from the test's loader, so the shared
        // libraries stay single.
        try (URLClassLoader fresh = new URLClassLoader(new URL[]{classes}, null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.startsWith("dev.cynera") || name.startsWith("net.neoforged.fml")
                        ? super.loadClass(name, resolve) : DebugLoggingTest.class.getClassLoader().loadClass(name);
            }
        }) {
            // Sets production on this loader's FMLEnvironment, the copy the fresh DebugLogging
            // reads.
            fresh.loadClass(FMLEnvironment.class.getName()).getField("production").set(null, production);
            return fresh.loadClass(DebugLogging.class.getName()).getMethod("enabled").invoke(null);
        } finally {
            // Cleared in finally so the property cannot reach later calls or tests.
            System.clearProperty("cynera.debug_log");
        }
    }
}
