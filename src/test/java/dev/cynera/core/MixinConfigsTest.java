/*
 * Cross-checks the mixin configs against the source tree. It first reads each config named in
 * neoforge.mods.toml and maps every listed entry's full class name to its listings. Each listing
 * records the config, the side list it appears in and a new instance of that config's plugin. It
 * then walks src/main/java and treats each file with an @Mixin annotation as a mixin. For each one
 * it takes its entry out of the map, requires exactly one listing on the side its target implies,
 * and requires the plugin to refuse it when the target's mod is missing. Entries left in the map
 * have no source, and the mixin count is pinned.
 */
package dev.cynera.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.cynera.ModLoad;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** Every {@code @Mixin} class of the tree is listed once, on its target's side, behind a gate that covers its target's mod. */
class MixinConfigsTest {

    private static final Path SOURCES = Path.of("src/main/java");
    private static final Path RESOURCES = Path.of("src/main/resources");
    /**
     * Target package prefixes mapped to the mod id they belong to; a target outside every prefix
     * gets no gate check.
     */
    private static final Map<String, String> MOD_OF_PACKAGE = Map.of(
            "dev.ryanhcode.sable", "sable", "qouteall", "imm_ptl", "foundry.veil", "veil",
            "net.caffeinemc", "sodium", "dev.eriksonn.aeronautics", "aeronautics",
            "dev.simulated_team.simulated", "simulated");
    /**
     * The full mod list used when checking a gate; without() drops one entry from it.
     */
    private static final String[] ALL_MODS = {"sable", "imm_ptl", "veil", "sodium", "aeronautics", "simulated", "voxy", "iris"};

    record Listing(String config, String side, IMixinConfigPlugin plugin) {
    }

    @Test
    void everyMixinListedOnceOnItsSideBehindAGateForItsTarget() throws Exception {
        Map<String, List<Listing>> listed = new HashMap<>();
        String toml = Files.readString(RESOURCES.resolve("META-INF/neoforge.mods.toml"));
        for (String config : all(toml, "config = \"([^\"]+)\"")) {
            String json = Files.readString(RESOURCES.resolve(config));
            String mixinPackage = all(json, "\"package\": \"([^\"]+)\"").getFirst();
            IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(all(json, "\"plugin\": \"([^\"]+)\"").getFirst())
                    .getConstructor().newInstance();
            for (String side : List.of("mixins", "client")) {
                // The list body stops at the first closing bracket, so names inside it never
                // contain one; a config with no list for this side is skipped.
                Matcher list = Pattern.compile("\"" + side + "\": \\[([^]]*)]").matcher(json);
                if (!list.find()) continue;
                for (String name : all(list.group(1), "\"([\\w.]+)\"")) {
                    listed.computeIfAbsent(mixinPackage + "." + name, k -> new ArrayList<>()).add(new Listing(config, side, plugin));
                }
            }
        }

        List<String> mixins = new ArrayList<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                String target = target(source);
                if (target == null) continue;
                // The relative path becomes the class name, for example pkg/FooMixin.java giving
                // pkg.FooMixin; the separator replaced is a forward slash.
                String mixin = SOURCES.relativize(file).toString().replace('/', '.').replaceAll("\\.java$", "");
                mixins.add(mixin);
                // Removed rather than read, so after the walk the map holds only listings with no
                // matching source file.
                List<Listing> listings = listed.remove(mixin);
                if (listings == null || listings.size() != 1) fail(mixin + " listed " + listings);
                Listing listing = listings.getFirst();
                assertEquals(clientOnly(target) ? "client" : "mixins", listing.side(), mixin + " -> " + target);
                String mod = modOf(target);
                if (mod != null) {
                    // Every other mod stays present, so the target's own mod is the only one
                    // missing when the plugin decides.
                    ModLoad.mods(without(mod));
                    assertFalse(listing.plugin().shouldApplyMixin(target, mixin), listing.config() + " applies " + mixin + " without " + mod);
                }
            }
        }
        assertTrue(listed.isEmpty(), "listed but no such mixin: " + listed.keySet());
        assertEquals(63, mixins.size());
    }

    /** The target's full name: a class literal resolved through the imports, or a targets string. */
    private static String target(String source) {
        // Takes the first target only, either a quoted string or a class literal, after an
        // optional value = or targets = and an opening brace.
        Matcher mixin = Pattern.compile("@Mixin\\(\\s*(?:value = |targets = )?\\{?\\s*(\"[\\w.$]+\"|[\\w.]+\\.class)").matcher(source);
        if (!mixin.find()) return null;
        String named = mixin.group(1);
        if (named.startsWith("\"")) return named.substring(1, named.length() - 1);
        // For a nested literal such as Outer.Inner.class, the import is found by Outer and the
        // rest is appended, giving pkg.Outer.Inner.
        String outer = named.replaceAll("\\.class$", "").split("\\.")[0];
        Matcher imported = Pattern.compile("import ([\\w.]+\\." + outer + ");").matcher(source);
        assertTrue(imported.find(), "no import for " + named);
        return imported.group(1) + named.replaceAll("\\.class$", "").substring(outer.length());
    }

    private static boolean clientOnly(String target) {
        String simple = target.substring(target.lastIndexOf('.') + 1);
        // Client-only means a client, render or sound package segment, the blaze3d package, or
        // Client in the simple name not followed by bound. So ClientLevel is client-only, while
        // ClientboundFooPacket stays common.
        return target.matches(".*\\.(client|render|sound)\\..*|com\\.mojang\\.blaze3d\\..*")
                || simple.matches(".*Client(?!bound).*");
    }

    private static String modOf(String target) {
        return MOD_OF_PACKAGE.entrySet().stream().filter(e -> target.startsWith(e.getKey() + "."))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private static String[] without(String mod) {
        return Stream.of(ALL_MODS).filter(m -> !m.equals(mod)).toArray(String[]::new);
    }

    /**
     * Collects group one of every match in order; the list is empty when nothing matches, so a
     * getFirst() on it fails.
     */
    private static List<String> all(String text, String regex) throws IOException {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(text);
        while (matcher.find()) found.add(matcher.group(1));
        return found;
    }
}
