// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.event;

import java.io.File;

public class FMLPreInitializationEvent extends FMLEvent {
    private final File configDirectory;
    private final String modId;

    /** configDirectory: the config directory (run/config); modId names the suggested file */
    public FMLPreInitializationEvent(File configDirectory, String modId) {
        this.configDirectory = configDirectory;
        this.modId = modId;
    }

    public File getModConfigurationDirectory() { return configDirectory; }

    /** {@code <config dir>/<modid>.cfg} */
    public File getSuggestedConfigurationFile() { return new File(configDirectory, modId + ".cfg"); }
}
