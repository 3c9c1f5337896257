// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.world.chunk.storage;

import java.io.IOException;

import net.minecraft.world.MinecraftException;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public interface IChunkLoader {
    /** saveChunk */
    void func_75816_a(World world, Chunk chunk) throws MinecraftException, IOException;
}
