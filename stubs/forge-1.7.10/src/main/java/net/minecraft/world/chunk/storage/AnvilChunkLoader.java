// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.chunk.storage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

/** Writes a chunk's tile entities as {Level: {xPos, zPos, TileEntities: [...]}} through RegionFileCache. */
public class AnvilChunkLoader implements IChunkLoader {
    /** chunkSaveLocation */
    public final File field_75825_d;

    public AnvilChunkLoader(File dir) { field_75825_d = dir; }

    /**
     * Only xPos, zPos and TileEntities are written, and straight to the file; Minecraft also saves
     * block sections, entities and more, and queues the write on its file thread.
     */
    @Override public void func_75816_a(World world, Chunk chunk) throws MinecraftException, IOException {
        NBTTagCompound level = new NBTTagCompound();
        level.func_74768_a("xPos", chunk.field_76635_g);
        level.func_74768_a("zPos", chunk.field_76647_h);
        NBTTagList tiles = new NBTTagList();
        for (Object value : chunk.field_150816_i.values()) {
            TileEntity tile = (TileEntity) value;
            NBTTagCompound tag = new NBTTagCompound();
            tile.func_145841_b(tag);
            tiles.func_74742_a(tag);
        }
        level.func_74782_a("TileEntities", tiles);
        NBTTagCompound root = new NBTTagCompound();
        root.func_74782_a("Level", level);
        try (DataOutputStream out = RegionFileCache.func_76552_d(field_75825_d, chunk.field_76635_g, chunk.field_76647_h)) {
            CompressedStreamTools.func_74800_a(root, out);
        }
    }
}
