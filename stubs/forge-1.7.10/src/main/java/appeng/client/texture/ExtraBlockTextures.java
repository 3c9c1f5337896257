// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.texture;

import net.minecraft.util.ResourceLocation;

/** AE2's extra textures. */
public final class ExtraBlockTextures {
    private ExtraBlockTextures() {}

    /** A GUI texture of AE2's resources ("guis/states.png" and the like). */
    public static ResourceLocation GuiTexture(String path) {
        return new ResourceLocation("appliedenergistics2", "textures/" + path);
    }
}
