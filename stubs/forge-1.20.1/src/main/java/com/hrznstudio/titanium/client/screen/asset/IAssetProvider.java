// Stand-in for Titanium (Minecraft 1.20.1): only the members this mod calls.
package com.hrznstudio.titanium.client.screen.asset;

/** Supplies the textures a Titanium screen draws with. */
public interface IAssetProvider {
}
