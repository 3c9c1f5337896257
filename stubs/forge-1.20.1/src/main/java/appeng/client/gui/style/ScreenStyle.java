// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.style;

/** The style document a screen was built with (known by its resource path; nothing is drawn from it). */
public class ScreenStyle {
    private final String path;

    public ScreenStyle(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
