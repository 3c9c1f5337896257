// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject.block;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/** A base-mod machine owned by the player who placed it; it works with the sphere that player subscribes to. */
public abstract class MachineTile extends TileEntity {
    private String owner = "";

    public void setOwner(String playerUuid) {
        owner = playerUuid == null ? "" : playerUuid;
        func_70296_d();
    }

    /** The owner's subscribed sphere; "" without an owner or on the client. */
    public String getSphereId() {
        if (owner.isEmpty() || field_145850_b == null || field_145850_b.field_72995_K) return "";
        return DysonSphereProgressSavedData.get(field_145850_b).getSubscribedFor(owner);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        owner = tag.func_74779_i("owner");
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        tag.func_74778_a("owner", owner);
    }
}
