// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.style;

import java.io.IOException;

/** Loads screen style documents by resource path. */
public final class StyleManager {
    private StyleManager() {}

    public static ScreenStyle loadStyleDoc(String path) throws IOException {
        return new ScreenStyle(path);
    }
}
