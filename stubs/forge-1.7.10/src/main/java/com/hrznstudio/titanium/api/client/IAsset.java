// Stand-in for Titanium: only the members this mod calls.
package com.hrznstudio.titanium.api.client;

/** A piece of a GUI texture. */
public interface IAsset {
    AssetTypes getType();
}
