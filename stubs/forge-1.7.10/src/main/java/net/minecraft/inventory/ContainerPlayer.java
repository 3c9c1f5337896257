// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

/** The player's own inventory window: the 36 main slots. */
public class ContainerPlayer extends Container {
    private final EntityPlayer player;

    public ContainerPlayer(InventoryPlayer inventory, EntityPlayer player) {
        this.player = player;
        for (int i = 0; i < 36; i++) func_75146_a(new Slot(inventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return player == this.player; }
}
