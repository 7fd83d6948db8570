// Stand-in for Sable's LevelPoseProviderExtension (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

/** Mixed into levels: the pose a sub-level is seen at in this level. */
public interface LevelPoseProviderExtension {
    Pose3dc sable$getPose(SubLevel subLevel);
}
