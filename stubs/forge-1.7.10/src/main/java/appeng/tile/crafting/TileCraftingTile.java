// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile.crafting;

import appeng.api.AEApi;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.WorldCoord;
import appeng.crafting.MECraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCalculator;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.tile.grid.AENetworkTile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.nbt.NBTTagCompound;

/**
 * A crafting unit: part of a crafting CPU. {@link #updateMultiBlock()} forms (or re-forms) the CPU over the box of
 * crafting tiles around it; the core tile saves the CPU's state, which the next formed CPU reads back.
 */
public class TileCraftingTile extends AENetworkTile {
    private CraftingCPUCluster cluster;
    private NBTTagCompound previousState;
    private String customName = "";

    /** Bytes this unit adds to its CPU; none for a plain unit. */
    public long getStorageBytes() {
        return 0;
    }

    public boolean isAccelerator() {
        return false;
    }

    /** Co-processors this unit adds to its CPU. */
    public int acceleratorValue() {
        return isAccelerator() ? 1 : 0;
    }

    public CraftingCPUCluster getCluster() {
        return cluster;
    }

    /** Called by the calculator and the cluster; null when the tile leaves its CPU. */
    public void updateStatus(CraftingCPUCluster cluster) {
        this.cluster = cluster;
        markForUpdate();
    }

    public boolean isCoreBlock() {
        return cluster != null && cluster.getCoreTile() == this;
    }

    public String getCustomName() {
        return customName;
    }

    public NBTTagCompound getPreviousState() {
        return previousState;
    }

    public void setPreviousState(NBTTagCompound state) {
        previousState = state;
    }

    /** Forms the CPU around this tile (on the server). */
    public void updateMultiBlock() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        new CraftingCPUCalculator(this).calculateMultiblock(field_145850_b,
                new WorldCoord(field_145851_c, field_145848_d, field_145849_e));
    }

    /**
     * The block is being broken: the CPU's job is cancelled, its items drop here and the CPU goes away. A tile in no
     * CPU spills the items of the CPU state it saved instead.
     */
    public void breakCluster() {
        if (cluster == null) {
            spillPreviousState();
            return;
        }
        CraftingCPUCluster broken = cluster;
        broken.cancel();
        drop(broken.takeInventory());
        broken.destroy();
    }

    /** Drops the items of the saved CPU state (its "inventory") and forgets the state. */
    public void spillPreviousState() {
        if (previousState == null) return;
        MECraftingInventory saved = new MECraftingInventory();
        saved.readInventory(previousState.func_150295_c("inventory", 10));
        previousState = null;
        List<IAEStack<?>> stacks = new ArrayList<>();
        for (Object stack : saved.getAvailableItems(AEApi.instance().storage().createAEStackList())) {
            stacks.add((IAEStack<?>) stack);
        }
        drop(stacks);
    }

    private void drop(List<IAEStack<?>> stacks) {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        for (IAEStack<?> stack : stacks) {
            if (stack instanceof IAEItemStack item && item.getStackSize() > 0) {
                field_145850_b.func_72838_d(new EntityItem(field_145850_b, field_145851_c + 0.5,
                        field_145848_d + 0.5, field_145849_e + 0.5, item.getItemStack()));
            }
        }
    }

    @Override
    public void func_145843_s() {
        if (cluster != null) cluster.destroy();
        super.func_145843_s();
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        customName = tag.func_74779_i("customName");
        previousState = tag.func_150297_b("clusterData", 10) ? tag.func_74775_l("clusterData") : null;
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        if (!customName.isEmpty()) tag.func_74778_a("customName", customName);
        if (isCoreBlock()) {
            NBTTagCompound data = new NBTTagCompound();
            cluster.writeToNBT(data);
            tag.func_74782_a("clusterData", data);
        }
    }
}
