// Stand-in for FML's IConfigSpec: a config's specification, loaded from and saved to its file.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /** Takes the values read from the config file (missing keys keep their defaults) and how to save them. */
    void acceptConfig(Map<String, String> values, Runnable save);

    /** The values to write to the config file. */
    Map<String, String> values();

    boolean isLoaded();
}
