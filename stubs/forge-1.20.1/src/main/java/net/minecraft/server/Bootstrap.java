// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** Fills the built-in registries with the vanilla entries, once; registry lookups call it first. */
public final class Bootstrap {
    private static volatile boolean started;

    private Bootstrap() {}

    public static void m_135870_() {
        if (started) return;
        started = true;
        touch(Blocks.AIR);
        touch(EntityType.PIG);
        touch(Items.f_41852_);
        touch(Fluids.f_76191_);
        touch(RecipeType.f_44107_);
        touch(RecipeSerializer.f_44076_);
    }

    /** Reading a field loads its class, which registers the class's entries (a class already loading is skipped). */
    private static void touch(Object entry) {
    }
}
