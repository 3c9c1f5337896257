// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/** A spawn egg for a mod's entity type, which may not exist yet when the item is made. */
public class ForgeSpawnEggItem extends SpawnEggItem {
    private static final List<ForgeSpawnEggItem> MOD_EGGS = new CopyOnWriteArrayList<>();

    private final Supplier<? extends EntityType<?>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<?>> type, int backgroundColor, int highlightColor,
            Item.Properties properties) {
        super(null, backgroundColor, highlightColor, properties);
        this.typeSupplier = type;
        MOD_EGGS.add(this);
    }

    protected EntityType<?> getDefaultType() {
        return typeSupplier.get();
    }

    /** The egg of {@code type}: the vanilla one, else a mod egg made for it; null when it has none. */
    public static SpawnEggItem fromEntityType(EntityType<?> type) {
        SpawnEggItem egg = SpawnEggItem.m_43213_(type);
        if (egg != null) return egg;
        for (ForgeSpawnEggItem modEgg : MOD_EGGS) {
            if (modEgg.getDefaultType() == type) return modEgg;
        }
        return null;
    }
}
