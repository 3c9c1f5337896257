// Stand-in for GTNH mixins (late mixin loading): only the members this mod calls.
package com.gtnewhorizon.gtnhmixins;

import java.util.List;
import java.util.Set;

/** Names a mixin config and picks its mixins once the loaded mods are known. */
public interface ILateMixinLoader {
    String getMixinConfig();

    List<String> getMixins(Set<String> loadedMods);
}
