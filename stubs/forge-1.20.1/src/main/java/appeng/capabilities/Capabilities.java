// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.capabilities;

import appeng.api.networking.IInWorldGridNodeHost;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

/** AE2's Forge capabilities. */
public final class Capabilities {
    /** A block entity's in-world grid node host, for block entities that are no host themselves. */
    public static final Capability<IInWorldGridNodeHost> IN_WORLD_GRID_NODE_HOST =
            CapabilityManager.get(new CapabilityToken<>() {});

    private Capabilities() {
    }
}
