// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.network;

/** A player's connection; in this single JVM it stays open until closed. */
public class NetworkManager {
    private boolean open = true;

    /** isChannelOpen */
    public boolean func_150724_d() { return open; }
}
