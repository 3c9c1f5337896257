// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.helpers;

import appeng.api.networking.IGridHost;
import appeng.api.util.DimensionalCoord;

/** A grid host whose node lives in an {@link AENetworkProxy}. */
public interface IGridProxyable extends IGridHost {
    AENetworkProxy getProxy();

    DimensionalCoord getLocation();

    void gridChanged();
}
