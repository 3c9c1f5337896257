// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Forge's views of the game registries, in the order {@link GameData#postRegisterEvents} fills them (blocks and
 * fluids before items). A registry key with no game registry here (e.g. creative tabs) gets a new one on first use.
 */
public final class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> ALL = new LinkedHashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = add(BuiltInRegistries.BLOCK);
    public static final IForgeRegistry<Fluid> FLUIDS = add(BuiltInRegistries.f_257020_);
    public static final IForgeRegistry<Item> ITEMS = add(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = add(BuiltInRegistries.f_256780_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = add(BuiltInRegistries.BLOCK_ENTITY_TYPE);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = add(BuiltInRegistries.MENU);
    public static final IForgeRegistry<RecipeType<?>> RECIPE_TYPES = add(BuiltInRegistries.RECIPE_TYPE);
    public static final IForgeRegistry<RecipeSerializer<?>> RECIPE_SERIALIZERS = add(BuiltInRegistries.RECIPE_SERIALIZER);

    private ForgeRegistries() {}

    private static <T> ForgeRegistry<T> add(Registry<T> registry) {
        ForgeRegistry<T> forge = new ForgeRegistry<>(registry);
        ALL.put(registry.key().location(), forge);
        return forge;
    }

    /** The registry with {@code key}, made empty on first use when the game has none. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> get(ResourceKey<? extends Registry<T>> key) {
        ForgeRegistry<?> found = ALL.get(key.location());
        if (found == null) found = add(new Registry<>(key, null));
        return (ForgeRegistry<T>) found;
    }

    /** Every registry, in registration-event order. */
    public static synchronized List<ForgeRegistry<?>> all() {
        return new ArrayList<>(ALL.values());
    }
}
