// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.block;

import com.buuz135.dysoncubeproject.api.DysonReceiverOutputEvent;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import cofh.api.energy.IEnergyReceiver;
import cpw.mods.fml.common.FMLCommonHandler;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Ray receiver: each tick, while its sphere's beam reaches it (open sky above), it fills its RF
 * buffer from the sphere's account, then for each neighbour posts {@link DysonReceiverOutputEvent}
 * and, unless that was canceled, pushes buffered RF into a CoFH receiver there.
 */
public class RayReceiverTile extends MachineTile {
    public static final int CAPACITY = 100_000;
    private int buffer;

    /** The sphere, when it exists and nothing blocks the sky above the receiver. */
    public DysonSphereStructure getSunlitSphere() {
        World world = field_145850_b;
        String id = getSphereId();
        if (id.isEmpty()) return null;
        for (int y = field_145848_d + 1; y < 256; y++)
            if (!world.func_147437_c(field_145851_c, y, field_145849_e)) return null;
        return DysonSphereProgressSavedData.get(world).getSphere(id);
    }

    public int getBufferedRf() {
        return buffer;
    }

    public int extractBufferedRf(int maximum, boolean simulate) {
        int taken = Math.max(0, Math.min(buffer, maximum));
        if (!simulate && taken > 0) {
            buffer -= taken;
            func_70296_d();
        }
        return taken;
    }

    @Override
    public void func_145845_h() {
        World world = field_145850_b;
        if (world == null || world.field_72995_K) return;
        DysonSphereStructure sphere = getSunlitSphere();
        if (sphere != null && buffer < CAPACITY) {
            int taken = sphere.getEnergyAccount().extract(CAPACITY - buffer);
            if (taken > 0) {
                buffer += taken;
                DysonSphereProgressSavedData.get(world).markProgressDirty();
                func_70296_d();
            }
        }
        for (ForgeDirection side : ForgeDirection.VALID_DIRECTIONS) {
            TileEntity target = world.func_147438_o(field_145851_c + side.offsetX, field_145848_d + side.offsetY,
                    field_145849_e + side.offsetZ);
            if (target == null) continue;
            if (sphere != null && FMLCommonHandler.instance().bus().post(new DysonReceiverOutputEvent(target, sphere)))
                continue;
            if (buffer > 0 && target instanceof IEnergyReceiver receiver && receiver.canConnectEnergy(side.getOpposite()))
                extractBufferedRf(receiver.receiveEnergy(side.getOpposite(), buffer, false), false);
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        buffer = tag.func_74762_e("buffer");
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74768_a("buffer", buffer);
    }
}
