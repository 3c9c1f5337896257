/*
 * Holds the version string the mod declaration reports to the loader.
 */
package com.tortevio.dysoncubeprojectaddon;

/** Human-visible build version. */
public class BuildInfo {

    public static final String VERSION = "1.3.0-legacy-alpha.1";

    private BuildInfo() {}
}
