/*
 * Handles two kinds of workbench persistence. saveTile forces the chunk holding a tile to be
 * written through the world's Anvil chunk loader, waits for the file IO thread, then reads the
 * chunk back from its region file. It succeeds only when a stored tile entry at the same
 * coordinates passes the caller's predicate. load and save read and replace a standalone
 * compressed NBT file at the given path. Failures surface as IllegalStateException.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.storage.ThreadedFileIOBase;

/** Reads and replaces one workbench checkpoint file. */
final class DysonWorkbenchCheckpoint {
    private final Path path;

    DysonWorkbenchCheckpoint(Path path) {
        this.path = path;
    }

    /**
     * True only for a non-null tile in a server world whose chunk loader is an AnvilChunkLoader,
     * which is the precondition saveTile enforces.
     */
    static boolean supportsTile(TileEntity tile) {
        return tile != null
                && tile.func_145831_w() instanceof WorldServer
                && ((WorldServer) tile.func_145831_w()).field_73059_b.field_73247_e
                instanceof AnvilChunkLoader;
    }

    static void saveTile(TileEntity tile, Predicate<NBTTagCompound> matches) {
        if (!supportsTile(tile)) {
            throw new IllegalStateException("Unsupported workbench tile checkpoint");
        }
        WorldServer world = (WorldServer) tile.func_145831_w();
        AnvilChunkLoader loader =
                (AnvilChunkLoader) world.field_73059_b.field_73247_e;
        // An arithmetic shift by four turns block coordinates into chunk coordinates, flooring for
        // negatives: x 37 gives chunk 2, and x -1 gives chunk -1.
        int chunkX = tile.field_145851_c >> 4;
        int chunkZ = tile.field_145849_e >> 4;
        try {
            // Write the chunk, wait for the file IO thread, then verify the stored tile data.
            loader.func_75816_a(world, world.func_72964_e(chunkX, chunkZ));
            ThreadedFileIOBase.field_75741_a.func_75734_a();
            try (DataInputStream input =
                         RegionFileCache.func_76549_c(loader.field_75825_d, chunkX, chunkZ)) {
                // A null stream means the region file holds no data for this chunk, so control
                // falls through to the final exception.
                if (input != null) {
                    NBTTagList tiles = CompressedStreamTools.func_74794_a(input)
                            .func_74775_l("Level")
                            .func_150295_c("TileEntities", 10);
                    for (int i = 0; i < tiles.func_74745_c(); i++) {
                        NBTTagCompound recorded = tiles.func_150305_b(i);
                        // The first entry matching all three coordinates and the predicate ends
                        // the check successfully.
                        if (recorded.func_74762_e("x") == tile.field_145851_c
                                && recorded.func_74762_e("y") == tile.field_145848_d
                                && recorded.func_74762_e("z") == tile.field_145849_e
                                && matches.test(recorded)) {
                            return;
                        }
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before converting the interruption into an unchecked
            // failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while saving a workbench tile", interrupted);
        } catch (IOException | MinecraftException failed) {
            throw new IllegalStateException("Could not save a workbench tile", failed);
        }
        // Reached when the chunk was absent or no stored entry matched.
        throw new IllegalStateException("The saved chunk did not contain the workbench tile checkpoint");
    }

    /**
     * Returns null when no checkpoint file exists yet, so callers must handle that case.
     */
    NBTTagCompound load() {
        if (!Files.exists(path)) return null;
        try (InputStream input = Files.newInputStream(path)) {
            return CompressedStreamTools.func_74796_a(input);
        } catch (IOException error) {
            throw new IllegalStateException("Could not read the workbench checkpoint", error);
        }
    }

    void save(NBTTagCompound contents) {
        // The temporary file sits beside the target, for example checkpoint.dat becomes
        // checkpoint.dat.tmp.
        Path temporary = path.resolveSibling(path.getFileName().toString() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            byte[] payload = CompressedStreamTools.func_74798_a(contents);
            try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
                FileDescriptor descriptor = output.getFD();
                output.write(payload);
                // Syncing before the move makes the renamed file carry its full contents on disk.
                descriptor.sync();
            }
            // The atomic replace means readers see either the old file or the new one. A
            // filesystem that cannot move atomically throws an IOException here, which is wrapped
            // below.
            Files.move(temporary, path,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            throw new IllegalStateException("Could not save the workbench checkpoint", error);
        }
    }
}
