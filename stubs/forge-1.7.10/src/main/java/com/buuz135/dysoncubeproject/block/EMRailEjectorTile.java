// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.block;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.api.DysonEjectorPayload;
import com.buuz135.dysoncubeproject.api.DysonEjectorTickEvent;
import com.buuz135.dysoncubeproject.gui.MachineContainer;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;

import cpw.mods.fml.common.FMLCommonHandler;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;

/**
 * EM rail ejector: each tick it posts {@link DysonEjectorTickEvent} for its sphere, then launches
 * up to {@link #LAUNCHES_PER_TICK} items from its inventory into the (possibly redirected) sphere:
 * beams and sails (loose or packaged) through {@code DysonSphereStructure.launch}, anything else
 * through the first registered payload that takes it.
 */
public class EMRailEjectorTile extends MachineTile implements IInventory {
    public static final int LAUNCHES_PER_TICK = 4;
    private final ItemStack[] slots = new ItemStack[9];

    @Override
    public void func_145845_h() {
        World world = field_145850_b;
        if (world == null || world.field_72995_K) return;
        String configured = getSphereId();
        if (configured.isEmpty()) return;
        DysonEjectorTickEvent event = new DysonEjectorTickEvent(world, configured);
        FMLCommonHandler.instance().bus().post(event);
        if (!event.getTarget().isEmpty()) launchInto(event.getTarget());
    }

    /** The progress view of this ejector's sphere, as the ejector screen shows it. */
    public NBTTagCompound describeProgress() {
        return MachineContainer.describeProgress(field_145850_b, getSphereId());
    }

    private void launchInto(String sphereId) {
        DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(field_145850_b);
        int launched = 0;
        for (int slot = 0; slot < slots.length && launched < LAUNCHES_PER_TICK; slot++) {
            while (slots[slot] != null && launched < LAUNCHES_PER_TICK) {
                DysonEjectorPayload.Result result = launchOne(progress, sphereId, slots[slot]);
                if (result == DysonEjectorPayload.Result.REJECTED) break;
                func_70298_a(slot, 1);
                launched++;
                progress.markProgressDirty();
                if (result == DysonEjectorPayload.Result.ACCEPTED_STOP) return;
            }
        }
    }

    private DysonEjectorPayload.Result launchOne(DysonSphereProgressSavedData progress, String sphereId, ItemStack stack) {
        Item item = stack.func_77973_b();
        int beams = item == DysonCubeProject.BEAM ? 1 : item == DysonCubeProject.BEAM_PACKAGE ? DysonCubeProject.BEAMS_PER_PACKAGE : 0;
        int sails = item == DysonCubeProject.SOLAR_SAIL ? 1
                : item == DysonCubeProject.SOLAR_SAIL_PACKAGE ? DysonCubeProject.SAILS_PER_PACKAGE : 0;
        if (beams > 0 || sails > 0) {
            return progress.getOrCreateSphere(sphereId).launch(beams, sails, false)
                    ? DysonEjectorPayload.Result.ACCEPTED : DysonEjectorPayload.Result.REJECTED;
        }
        World world = field_145850_b;
        for (DysonEjectorPayload payload : DysonEjectorPayload.Registry.all()) {
            if (!payload.supports(stack) || !payload.isActive(world, sphereId)
                    || payload.launch(world, sphereId, stack, true) == DysonEjectorPayload.Result.REJECTED) continue;
            return payload.launch(world, sphereId, stack, false);
        }
        return DysonEjectorPayload.Result.REJECTED;
    }

    @Override public int func_70302_i_() { return slots.length; }
    @Override public ItemStack func_70301_a(int slot) { return slots[slot]; }

    @Override
    public ItemStack func_70298_a(int slot, int amount) {
        ItemStack stack = slots[slot];
        if (stack == null || amount <= 0) return null;
        ItemStack taken = stack.func_77979_a(Math.min(amount, stack.field_77994_a));
        if (stack.field_77994_a <= 0) slots[slot] = null;
        func_70296_d();
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int slot) {
        ItemStack stack = slots[slot];
        slots[slot] = null;
        return stack;
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        slots[slot] = stack == null || stack.field_77994_a <= 0 ? null : stack;
        func_70296_d();
    }

    @Override public String func_145825_b() { return "container.dysoncubeproject.em_railejector"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public int func_70297_j_() { return 64; }
    @Override public boolean func_70300_a(EntityPlayer player) { return !func_145837_r(); }
    @Override public void func_70295_k_() {}
    @Override public void func_70305_f() {}
    @Override public boolean func_94041_b(int slot, ItemStack stack) { return true; }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        NBTTagList items = tag.func_150295_c("Items", 10);
        for (int i = 0; i < slots.length; i++) slots[i] = null;
        for (int i = 0; i < items.func_74745_c(); i++) {
            NBTTagCompound entry = items.func_150305_b(i);
            int slot = entry.func_74771_c("Slot");
            if (slot >= 0 && slot < slots.length) slots[slot] = ItemStack.func_77949_a(entry);
        }
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        NBTTagList items = new NBTTagList();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            NBTTagCompound entry = slots[i].func_77955_b(new NBTTagCompound());
            entry.func_74774_a("Slot", (byte) i);
            items.func_74742_a(entry);
        }
        tag.func_74782_a("Items", items);
    }
}
