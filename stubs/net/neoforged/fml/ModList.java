// Stand-in for FML's ModList: which mods are loaded, once mod loading has begun. Here a
// view over the LoadingModList the host has set; null before that, as early in a real launch.
package net.neoforged.fml;

import net.neoforged.fml.loading.LoadingModList;

public class ModList {
    private final LoadingModList loading;

    private ModList(LoadingModList loading) {
        this.loading = loading;
    }

    public static ModList get() {
        LoadingModList loading = LoadingModList.get();
        return loading == null ? null : new ModList(loading);
    }

    public boolean isLoaded(String modId) {
        return loading.getModFileById(modId) != null;
    }
}
