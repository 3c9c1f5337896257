// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile;

import appeng.tile.inventory.AppEngInternalInventory;
import appeng.tile.inventory.IAEAppEngInventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** A tile whose IInventory is its internal inventory, saved under "inv" as {item<slot>: stack}. */
public abstract class AEBaseInvTile extends AEBaseTile implements IInventory, IAEAppEngInventory {

    public abstract IInventory getInternalInventory();

    @Override
    public void saveChanges() {
        func_70296_d();
    }

    @Override
    public void onChangeInventory(IInventory inventory, int slot) {}

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        // Only an AppEngInternalInventory is loaded or saved under "inv" in this stub, while AE2
        // does this slot by slot for any internal IInventory.
        if (getInternalInventory() instanceof AppEngInternalInventory inv) inv.readFromNBT(tag, "inv");
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        if (getInternalInventory() instanceof AppEngInternalInventory inv) inv.writeToNBT(tag, "inv");
    }

    @Override public int func_70302_i_() { return getInternalInventory().func_70302_i_(); }
    @Override public ItemStack func_70301_a(int slot) { return getInternalInventory().func_70301_a(slot); }
    @Override public ItemStack func_70298_a(int slot, int amount) { return getInternalInventory().func_70298_a(slot, amount); }
    @Override public ItemStack func_70304_b(int slot) { return getInternalInventory().func_70304_b(slot); }
    @Override public void func_70299_a(int slot, ItemStack stack) { getInternalInventory().func_70299_a(slot, stack); }
    /**
     * Here the name is always the class name and there is never a custom name, unlike AE2, which
     * takes both from the tile's custom name.
     */
    @Override public String func_145825_b() { return getClass().getSimpleName(); }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return getInternalInventory().func_70297_j_(); }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return getInternalInventory().func_94041_b(slot, stack); }

    /** In this world, still here, and within 8 blocks of the player. */
    @Override
    public boolean func_70300_a(EntityPlayer player) {
        return field_145850_b != null && !func_145837_r()
                && field_145850_b.func_147438_o(field_145851_c, field_145848_d, field_145849_e) == this
                && player.func_70092_e(field_145851_c + 0.5, field_145848_d + 0.5, field_145849_e + 0.5) <= 64.0;
    }
}
