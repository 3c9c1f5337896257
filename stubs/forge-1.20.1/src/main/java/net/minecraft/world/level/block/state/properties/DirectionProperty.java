// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

import java.util.Collection;
import java.util.List;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values;

    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class);
        // An empty list of directions is accepted here, while vanilla throws when an enum property
        // has no values.
        this.values = List.copyOf(values);
    }

    public static DirectionProperty m_156003_(String name, Direction... values) {
        return new DirectionProperty(name, List.of(values));
    }

    public static DirectionProperty create(String name, Direction... values) {
        return m_156003_(name, values);
    }

    @Override
    public Collection<Direction> m_6908_() {
        return values;
    }
}
