// Stand-in for FML's ModFileInfo: one mod file and the mods it holds.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModFileInfo {
    private final List<IModInfo> mods;

    /** A file holding one mod of the given id and version. */
    public ModFileInfo(String modId, String version) {
        ArtifactVersion parsed = new DefaultArtifactVersion(version);
        this.mods = List.of(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return parsed;
            }
        });
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
