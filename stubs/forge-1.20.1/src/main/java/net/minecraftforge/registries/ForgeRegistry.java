// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

/** An {@link IForgeRegistry} that reads and writes a game {@link Registry}. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;

    @SuppressWarnings("unchecked")
    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
        this.key = (ResourceKey<Registry<V>>) (ResourceKey<?>) registry.key();
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.location();
    }

    @Override
    public void register(ResourceLocation id, V value) {
        Registry.register(registry, id, value);
    }

    /** A bare name is taken in the namespace of the mod being loaded. */
    @Override
    public void register(String id, V value) {
        register(id.contains(":") ? new ResourceLocation(id)
                : new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id), value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry.m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}
