// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The properties a block's states have. */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;

    StateDefinition(List<Property<?>> properties) {
        this.properties = List.copyOf(properties);
    }

    public Collection<Property<?>> m_61092_() {
        return properties;
    }

    public static class Builder<O, S> {
        final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> m_61104_(Property<?>... added) {
            // A property added twice is skipped silently here, while vanilla throws on a duplicate
            // property name.
            for (Property<?> property : added) if (!properties.contains(property)) properties.add(property);
            return this;
        }

        public Builder<O, S> add(Property<?>... added) {
            return m_61104_(added);
        }

        public StateDefinition<O, S> build() {
            return new StateDefinition<>(properties);
        }
    }
}
