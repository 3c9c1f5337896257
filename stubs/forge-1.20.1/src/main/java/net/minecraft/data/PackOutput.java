// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.data;

import java.nio.file.Path;

/** The root folder a data run writes into. */
public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path m_245114_() {
        return outputFolder;
    }
}
