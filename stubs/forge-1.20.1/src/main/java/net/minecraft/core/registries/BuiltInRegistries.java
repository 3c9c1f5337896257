// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's registries. Item and fluid lookups of unknown ids give air and the empty fluid.
 * The vanilla entries are registered by {@link net.minecraft.server.Bootstrap} before the first lookup.
 */
public final class BuiltInRegistries {
    /**
     * These registries are never frozen in this stub, so entries can be added at any time, unlike
     * Minecraft, which freezes them after bootstrap and rejects later registration outside Forge's
     * register events.
     */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, new ResourceLocation("minecraft", "air"));
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_, new ResourceLocation("minecraft", "air"));
    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<Fluid> f_257020_ = new Registry<>(Registries.f_256808_, new ResourceLocation("minecraft", "empty"));
    public static final Registry<Fluid> FLUID = f_257020_;
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.ENTITY_TYPE, new ResourceLocation("minecraft", "pig"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = f_256780_;
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new Registry<>(Registries.RECIPE_TYPE, null);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT, null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = new Registry<>(Registries.RECIPE_SERIALIZER, null);

    private BuiltInRegistries() {}
}
