// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

/** Opens something that may fail with an I/O error. */
@FunctionalInterface
public interface IoSupplier<T> {
    T m_247737_() throws IOException;
}
