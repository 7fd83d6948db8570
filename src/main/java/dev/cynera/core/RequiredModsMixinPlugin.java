/*
 * Holds a patch name and the mod ids its mixin config needs. Each mixin in that config is decided
 * by re-checking allPresent against the loading mod list. onLoad only logs which ids are missing.
 * The other plugin hooks are inert: they return no refmap and no extra mixins, and do nothing
 * before or after a mixin is applied. allPresent is static so that CyneRa can reuse the same check
 * outside Mixin.
 */
package dev.cynera.core;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin that applies its config's mixins only when every required mod is loaded.
 */
public class RequiredModsMixinPlugin implements IMixinConfigPlugin {

    protected static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used only in the inactive-patch log line.
     */
    private final String patchName;
    private final String[] modIds;

    public RequiredModsMixinPlugin(String patchName, String... modIds) {
        this.patchName = patchName;
        this.modIds = modIds;
    }

    /**
     * Whether every one of {@code modIds} is loaded. Reads the loading mod list, so it answers
     * both while mixin configs load and once mods are constructed.
     */
    public static boolean allPresent(String... modIds) {
        LoadingModList loading = LoadingModList.get();
        // Before the loader has set the list, every check fails, so no patch applies. CyneRaStart
        // sets the list first for this reason.
        if (loading == null) {
            return false;
        }
        // With no ids the loop never runs, so the method returns true.
        for (String modId : modIds) {
            if (loading.getModFileById(modId) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onLoad(String mixinPackage) {
        if (!allPresent(modIds)) {
            List<String> missing = new ArrayList<>();
            for (String modId : modIds) {
                // Checks one id at a time through allPresent. For example, with ids [sable,
                // imm_ptl] and only sable loaded, it logs "missing [imm_ptl]".
                if (!allPresent(modId)) missing.add(modId);
            }
            LOGGER.info("[Make it Compatible] patch '{}' inactive - missing {}.", patchName, missing);
        }
    }

    @Override
    public String getRefMapperConfig() {
        // Null tells Mixin to use the config's own refmap setting.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Ignores both names, so the whole config is applied or skipped together.
        return allPresent(modIds);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
