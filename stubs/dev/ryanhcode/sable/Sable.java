// Stand-in for Sable's main class (the physics sub-level mod is not rebuilt): only the members CyneRa calls.
package dev.ryanhcode.sable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sable {
    public static final Logger LOGGER = LoggerFactory.getLogger("sable");
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();
}
