// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.relauncher;

/** The side this JVM was launched as; a launcher sets {@link #launchSide}. */
public class FMLLaunchHandler {
    public static Side launchSide = Side.CLIENT;

    public static Side side() { return launchSide; }
}
