// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;

/** Access to the registries by key; every level shares the built-in ones. */
public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess f_243945_ = new RegistryAccess();
    public static final RegistryAccess EMPTY = f_243945_;

    protected RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
        for (Registry<?> registry : new Registry<?>[] {BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.MENU,
                BuiltInRegistries.RECIPE_TYPE, BuiltInRegistries.RECIPE_SERIALIZER}) {
            if (registry.key() == key) return Optional.of((Registry<E>) registry);
        }
        return Optional.empty();
    }

    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return m_6632_(key);
    }

    /** Ops for encoding with registry access; the built-in registries are global, so the ops are used as they are. */
    public <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
        return ops;
    }
}
