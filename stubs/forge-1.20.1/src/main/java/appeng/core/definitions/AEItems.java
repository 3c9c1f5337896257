// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.definitions;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.crafting.pattern.CraftingPatternItem;
import appeng.crafting.pattern.EncodedPatternItem;
import appeng.items.AEBaseItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** AE2's pattern items, registered in the item registry under ae2:... when this class loads. */
public final class AEItems {
    public static final ItemDefinition<Item> BLANK_PATTERN = item("blank_pattern", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<CraftingPatternItem> CRAFTING_PATTERN = item("crafting_pattern",
            new CraftingPatternItem(new Item.Properties().m_41487_(1)));
    public static final ItemDefinition<EncodedPatternItem> PROCESSING_PATTERN = item("processing_pattern",
            new EncodedPatternItem(new Item.Properties().m_41487_(1)) {
                @Override
                public IPatternDetails decode(AEItemKey what, Level level) {
                    if (what == null || what.getItem() != this) return null;
                    try {
                        return new AEProcessingPattern(what);
                    } catch (IllegalArgumentException | IllegalStateException invalid) {
                        return null;
                    }
                }
            });
    public static final ItemDefinition<Item> SMITHING_TABLE_PATTERN = item("smithing_table_pattern",
            new AEBaseItem(new Item.Properties().m_41487_(1)) {
            });
    public static final ItemDefinition<Item> STONECUTTING_PATTERN = item("stonecutting_pattern",
            new AEBaseItem(new Item.Properties().m_41487_(1)) {
            });

    // Named by the mod's recipes: plain items here.
    public static final ItemDefinition<Item> CELL_COMPONENT_256K = item("cell_component_256k", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> FLUID_STORAGE_CELL_256K = item("fluid_storage_cell_256k", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> ENGINEERING_PROCESSOR = item("engineering_processor", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> CALCULATION_PROCESSOR = item("calculation_processor", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> IO_PORT = item("io_port", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> INTERFACE = item("interface", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> CRAFTING_UNIT = item("crafting_unit", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> CRAFTING_ACCELERATOR = item("crafting_accelerator", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> TERMINAL = item("terminal", new AEBaseItem(new Item.Properties()) {
    });
    public static final ItemDefinition<Item> PATTERN_ENCODING_TERMINAL = item("pattern_encoding_terminal", new AEBaseItem(new Item.Properties()) {
    });

    private AEItems() {
    }

    private static <T extends Item> ItemDefinition<T> item(String path, T item) {
        ResourceLocation id = new ResourceLocation("ae2", path);
        Registry.register(BuiltInRegistries.f_257033_, id, item);
        return new ItemDefinition<>(id, item);
    }
}
