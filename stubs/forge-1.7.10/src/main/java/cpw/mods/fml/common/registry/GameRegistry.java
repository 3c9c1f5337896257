// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.registry;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.tileentity.TileEntity;

import cpw.mods.fml.common.Loader;

/** Registers items, blocks (with their item) and tiles as "<active mod id>:<name>", and recipes. */
public class GameRegistry {
    static {
        // the vanilla objects are there before any lookup
        java.util.Objects.hash(Blocks.field_150350_a, Items.field_151042_j);
    }

    public static class UniqueIdentifier {
        public final String modId;
        public final String name;

        public UniqueIdentifier(String name) {
            int colon = name.indexOf(':');
            modId = name.substring(0, colon);
            this.name = name.substring(colon + 1);
        }

        @Override public String toString() { return modId + ":" + name; }

        @Override public boolean equals(Object o) {
            return o instanceof UniqueIdentifier u && u.modId.equals(modId) && u.name.equals(name);
        }

        /**
         * The hash comes from the joined "modId:name" string, while FML hashes the two fields
         * together. Equal identifiers still match, but the hash values differ from FML's.
         */
        @Override public int hashCode() { return toString().hashCode(); }
    }

    public static Item registerItem(Item item, String name) {
        String full = Loader.activeModId + ":" + name;
        if (Item.field_150901_e.func_148741_d(full)) throw new IllegalArgumentException("Duplicate item " + full);
        Item.field_150901_e.func_148756_a(Item.field_150901_e.nextId(), full, item);
        return item;
    }

    /** The block and a new ItemBlock for it, both under the same name. */
    public static Block registerBlock(Block block, String name) { return registerBlock(block, ItemBlock.class, name); }

    public static Block registerBlock(Block block, Class<? extends ItemBlock> itemClass, String name) {
        String full = Loader.activeModId + ":" + name;
        if (Block.field_149771_c.func_148741_d(full)) throw new IllegalArgumentException("Duplicate block " + full);
        Block.field_149771_c.func_148756_a(Block.field_149771_c.nextId(), full, block);
        if (itemClass != null) {
            try {
                registerItem(itemClass.getConstructor(Block.class).newInstance(block), name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot make " + itemClass, e);
            }
        }
        return block;
    }

    public static void registerTileEntity(Class<? extends TileEntity> type, String id) { TileEntity.func_145826_a(type, id); }

    public static Item findItem(String modId, String name) { return (Item) Item.field_150901_e.func_82594_a(modId + ":" + name); }

    public static Block findBlock(String modId, String name) { return (Block) Block.field_149771_c.func_82594_a(modId + ":" + name); }

    /** null when the item is not registered */
    public static UniqueIdentifier findUniqueIdentifierFor(Item item) {
        String name = Item.field_150901_e.func_148750_c(item);
        return name == null ? null : new UniqueIdentifier(name);
    }

    public static void addRecipe(IRecipe recipe) { CraftingManager.func_77594_a().func_77592_b().add(recipe); }

    public static IRecipe addRecipe(ItemStack output, Object... pattern) { return CraftingManager.func_77594_a().func_92103_a(output, pattern); }

    public static void addSmelting(ItemStack input, ItemStack output, float xp) { FurnaceRecipes.func_77602_a().func_151394_a(input, output, xp); }
}
