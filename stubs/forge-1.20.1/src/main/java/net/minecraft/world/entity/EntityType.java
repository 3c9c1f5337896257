// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** An entity kind with its spawn category. Its names come from its registry id. */
public class EntityType<T extends Entity> {
    /**
     * Each type here is typed by Entity, where Minecraft gives each its own entity class, such as
     * Pig or Zombie.
     */
    public static final EntityType<Entity> PIG = register("pig", MobCategory.CREATURE);
    public static final EntityType<Entity> COW = register("cow", MobCategory.CREATURE);
    public static final EntityType<Entity> ZOMBIE = register("zombie", MobCategory.MONSTER);
    public static final EntityType<Entity> SKELETON = register("skeleton", MobCategory.MONSTER);
    public static final EntityType<Entity> ITEM_FRAME = register("item_frame", MobCategory.MISC);
    public static final EntityType<ItemEntity> ITEM = register("item", MobCategory.MISC);
    public static final EntityType<Player> PLAYER = register("player", MobCategory.MISC);

    private final MobCategory category;

    /**
     * Takes only the spawn category, unlike Minecraft's constructor, which also takes the factory,
     * size and other settings.
     */
    public EntityType(MobCategory category) {
        this.category = category;
    }

    private static <T extends Entity> EntityType<T> register(String name, MobCategory category) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("minecraft", name), new EntityType<>(category));
    }

    public MobCategory m_20674_() {
        return category;
    }

    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    public String getDescriptionId() {
        return m_20675_();
    }

    /** {@code <namespace>:entities/<path>}. */
    public ResourceLocation m_20677_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return new ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_256780_.m_7981_(this));
    }
}
