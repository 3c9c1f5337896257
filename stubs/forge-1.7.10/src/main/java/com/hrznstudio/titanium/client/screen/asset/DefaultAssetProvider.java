// Stand-in for Titanium: only the members this mod calls.
package com.hrznstudio.titanium.client.screen.asset;

import com.hrznstudio.titanium.api.client.AssetTypes;
import com.hrznstudio.titanium.api.client.IAsset;

/** Titanium's own GUI assets. */
public class DefaultAssetProvider {
    public IAsset getAsset(AssetTypes type) { return () -> type; }
}
