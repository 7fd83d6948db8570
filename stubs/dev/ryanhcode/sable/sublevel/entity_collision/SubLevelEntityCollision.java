// Stand-in for Sable's SubLevelEntityCollision (the physics sub-level mod is not rebuilt): mixin target; the
// entity-against-sub-level collision sweep is engine work not reproduced here.
package dev.ryanhcode.sable.sublevel.entity_collision;

public class SubLevelEntityCollision {
    /** Result of one entity collision sweep. */
    public static class CollisionInfo {
    }
}
