// Stand-in for FML's LoadingModList: the mod files found at launch, before any mod is
// constructed (what mixin config plugins can see). The host sets it; null until then.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static LoadingModList instance;

    private final List<ModFileInfo> modFiles;

    public LoadingModList(List<ModFileInfo> modFiles) {
        this.modFiles = List.copyOf(modFiles);
    }

    public static LoadingModList get() {
        return instance;
    }

    public static void set(LoadingModList list) {
        instance = list;
    }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : modFiles) {
            if (file.getMods().stream().anyMatch(info -> info.getModId().equals(modId))) {
                return file;
            }
        }
        return null;
    }
}
