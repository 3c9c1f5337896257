// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.resources;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/** Finds resources by location. */
public interface IResourceManager {
    /** getResourceDomains */
    Set func_135055_a();

    /** getResource: throws when there is none */
    IResource func_110536_a(ResourceLocation location) throws IOException;

    /** getAllResources: every resource at the location, throws when there is none */
    List func_135056_b(ResourceLocation location) throws IOException;
}
