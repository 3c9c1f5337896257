// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common;

import java.util.HashSet;
import java.util.Set;

public class Loader {
    /** The ids of the loaded mods; a launcher fills it. */
    public static final Set<String> LOADED_MODS = new HashSet<>();

    /** The id of the mod whose lifecycle runs now; GameRegistry names what it registers "<id>:<name>". */
    public static String activeModId = "minecraft";

    public static boolean isModLoaded(String modid) { return LOADED_MODS.contains(modid); }
}
