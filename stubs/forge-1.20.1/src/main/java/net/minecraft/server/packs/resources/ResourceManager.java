// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** The files of the loaded packs, by id ({@code <namespace>:<path>} under the pack type's folder). */
public interface ResourceManager {
    Set<String> m_7187_();

    /** Every pack's copy of {@code id}, lowest priority first. */
    List<Resource> m_213829_(ResourceLocation id);

    /** The top pack's copy of {@code id}. */
    default Optional<Resource> m_213713_(ResourceLocation id) {
        List<Resource> stack = m_213829_(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    default Optional<Resource> getResource(ResourceLocation id) {
        return m_213713_(id);
    }

    /** The files under {@code directory} whose ids pass {@code filter} (the top pack's copy of each). */
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);
}
