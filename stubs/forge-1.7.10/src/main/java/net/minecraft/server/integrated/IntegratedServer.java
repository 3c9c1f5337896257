// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.server.integrated;

import net.minecraft.server.MinecraftServer;

/** The server inside a single-player client; opening it to LAN makes it public. */
public class IntegratedServer extends MinecraftServer {
    /** Whether the world has been opened to LAN. */
    public boolean openToLan;

    /** getPublic */
    public boolean func_71344_c() { return openToLan; }
}
