// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.event;

/** A lifecycle event handed to @Mod.EventHandler methods. */
public class FMLEvent {
    /** The side this JVM was launched as. */
    public cpw.mods.fml.relauncher.Side getSide() { return cpw.mods.fml.relauncher.FMLLaunchHandler.side(); }
}
