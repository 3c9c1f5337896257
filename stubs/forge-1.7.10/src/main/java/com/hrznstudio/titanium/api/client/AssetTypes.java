// Stand-in for Titanium: only the members this mod calls.
package com.hrznstudio.titanium.api.client;

/** The kinds of GUI asset the mod draws. */
public enum AssetTypes {
    BUTTON_SIDENESS_PULL,
    BUTTON_SIDENESS_PUSH
}
