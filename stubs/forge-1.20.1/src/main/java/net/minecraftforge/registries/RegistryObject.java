// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry known by id before it exists; {@link #get()} works once the registry event has run. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final ForgeRegistry<? super T> registry;
    private T value;

    private RegistryObject(ResourceLocation id, ForgeRegistry<? super T> registry) {
        this.id = id;
        this.registry = registry;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id, IForgeRegistry<T> registry) {
        return new RegistryObject<>(id, (ForgeRegistry<T>) registry);
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id,
            ResourceKey<? extends Registry<T>> registryKey, String modid) {
        // The modid argument is ignored in this stub, and the registry is looked up by key at once
        // (made empty if unknown); Forge uses the modid to find a registry that mod creates later.
        return new RegistryObject<>(id, ForgeRegistries.get(registryKey));
    }

    void updateValue(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null && registry.containsKey(id)) value = (T) registry.getValue(id);
        return value;
    }

    @Override
    public T get() {
        T current = lookup();
        if (current == null) throw new NullPointerException("Registry Object not present: " + id);
        return current;
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() {
        return ResourceKey.m_135785_((ResourceKey<Registry<T>>) (ResourceKey<?>) registry.getRegistryKey(), id);
    }
}
