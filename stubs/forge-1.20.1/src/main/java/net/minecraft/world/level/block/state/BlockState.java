// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A block with values for its properties. States are values: setValue returns a new state. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() {
        return block;
    }

    public Block getBlock() {
        return m_60734_();
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean is(Block other) {
        return m_60713_(other);
    }

    /** Whether the block drops its loot only when broken with the right tool. */
    public boolean m_60834_() {
        return ((BlockBehaviour) block).requiresCorrectToolForDrops();
    }

    /** Whether the block is in the tag (as the loaded data packs fill it). */
    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.holder(block).m_203656_(tag);
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    public boolean isAir() {
        return m_60795_();
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** The value of {@code property}; throws when the block has no such property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.m_61709_().cast(value);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        return m_61143_(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return m_61124_(property, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
