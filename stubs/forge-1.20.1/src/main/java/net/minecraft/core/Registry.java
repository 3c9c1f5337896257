// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Entries by id, in registration order. A registry with a default id answers lookups of unknown ids
 * (and of unregistered entries) with its default entry, as the item and fluid registries do.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds {@code value} under {@code id}; an id can be taken once. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry.key.location());
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }

    /** The id of {@code value}; the default id (or null) when it is not registered. */
    public ResourceLocation m_7981_(T value) {
        Bootstrap.m_135870_();
        ResourceLocation id = ids.get(value);
        return id != null ? id : defaultId;
    }

    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    /** The entry with {@code id}; the default entry (or null) when there is none. */
    public T m_7745_(ResourceLocation id) {
        Bootstrap.m_135870_();
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public T get(ResourceLocation id) {
        return m_7745_(id);
    }

    public Optional<T> m_6612_(ResourceLocation id) {
        Bootstrap.m_135870_();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return m_6612_(id);
    }

    public boolean m_7804_(ResourceLocation id) {
        Bootstrap.m_135870_();
        return byId.containsKey(id);
    }

    public boolean containsKey(ResourceLocation id) {
        return m_7804_(id);
    }

    public Set<ResourceLocation> m_6566_() {
        Bootstrap.m_135870_();
        return java.util.Collections.unmodifiableSet(byId.keySet());
    }

    public Set<ResourceLocation> keySet() {
        return m_6566_();
    }

    /** Every entry with its key. */
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Bootstrap.m_135870_();
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, T> e : byId.entrySet()) {
            entries.add(Map.entry(ResourceKey.m_135785_(key, e.getKey()), e.getValue()));
        }
        return entries;
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return m_6579_();
    }

    /** The holder of a registered entry; it knows the entry's key and tags. */
    public Holder.Reference<T> holder(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    /** Puts {@code values} into {@code tag} (tags are filled by the loader, from data or by code). */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        List<T> members = tags.computeIfAbsent(tag, t -> new ArrayList<>());
        for (T value : values) if (!members.contains(value)) members.add(value);
    }

    /** Empties every tag, before a reload fills them again. */
    public void resetTags() {
        tags.clear();
    }

    boolean isInTag(TagKey<T> tag, T value) {
        List<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    /** The members of {@code tag}; empty when the tag was never filled. */
    public Optional<HolderSet.Named<T>> m_203431_(TagKey<T> tag) {
        Bootstrap.m_135870_();
        List<T> members = tags.get(tag);
        if (members == null) return Optional.empty();
        List<Holder<T>> holderList = new ArrayList<>();
        for (T value : members) holderList.add(holder(value));
        return Optional.of(new HolderSet.Named<>(tag, holderList));
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return m_203431_(tag);
    }

    public Stream<T> stream() {
        Bootstrap.m_135870_();
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        Bootstrap.m_135870_();
        return java.util.Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
