// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import java.util.IdentityHashMap;
import java.util.Map;

/** The spawn egg of an entity kind; a stack's EntityTag.id can name another kind. */
public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> defaultType;

    /**
     * The two colour arguments are dropped, whereas vanilla keeps them to tint the egg.
     */
    public SpawnEggItem(EntityType<?> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        if (defaultType != null) BY_ID.put(defaultType, this);
    }

    public static SpawnEggItem m_43213_(EntityType<?> type) {
        return BY_ID.get(type);
    }

    public static SpawnEggItem byId(EntityType<?> type) {
        return m_43213_(type);
    }

    public EntityType<?> m_43228_(CompoundTag tag) {
        if (tag != null && tag.m_128425_("EntityTag", Tag.TAG_COMPOUND)) {
            CompoundTag entityTag = tag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", Tag.TAG_STRING)) {
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id"));
                if (id != null && BuiltInRegistries.f_256780_.m_7804_(id)) return BuiltInRegistries.f_256780_.m_7745_(id);
            }
        }
        return defaultType;
    }

    public EntityType<?> getType(CompoundTag tag) {
        return m_43228_(tag);
    }
}
