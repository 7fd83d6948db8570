// Stand-in for MixinSquared's @TargetHandler (the library is not on this classpath): only the members CyneRa uses.
package com.bawnorton.mixinsquared;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface TargetHandler {
    /** Binary name of the mixin class that owns the handler. */
    String mixin();

    /** Name of the handler method in that mixin. */
    String name();
}
