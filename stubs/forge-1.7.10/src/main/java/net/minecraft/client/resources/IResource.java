// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.resources;

import java.io.InputStream;

/** A resource found by a resource manager. */
public interface IResource {
    /** getInputStream */
    InputStream func_110527_b();
}
