// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.chunk.storage;

import java.io.*;

/** Chunk data stored as one file per chunk under {@code <dir>/region} (a plain format of this stand-in). */
public class RegionFileCache {
    private static File file(File dir, int chunkX, int chunkZ) {
        return new File(new File(dir, "region"), "c." + chunkX + "." + chunkZ + ".dat");
    }

    /** getChunkInputStream: null when the chunk was never written */
    public static DataInputStream func_76549_c(File dir, int chunkX, int chunkZ) throws IOException {
        File file = file(dir, chunkX, chunkZ);
        return file.exists() ? new DataInputStream(new BufferedInputStream(new FileInputStream(file))) : null;
    }

    /** getChunkOutputStream: the file is replaced when the stream closes */
    public static DataOutputStream func_76552_d(File dir, int chunkX, int chunkZ) throws IOException {
        File target = file(dir, chunkX, chunkZ);
        target.getParentFile().mkdirs();
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
    }
}
