// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.client.entity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/** The client's own player. Closing its screen closes the shown screen and, on the server side, the container. */
public class EntityClientPlayerMP extends EntityPlayer {
    public EntityClientPlayerMP(World world, String name, UUID id) { super(world, name, id); }

    /** closeScreen: the close-window message reaches the server-side player (see PlayerControllerMP) */
    @Override public void func_71053_j() {
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayer server = mc.field_71442_b.serverPlayer;
        if (server != null && server != this) server.func_71053_j();
        field_71071_by.func_70437_b(null);
        super.func_71053_j();
        if (mc.field_71439_g == this) mc.func_147108_a(null);
    }
}
