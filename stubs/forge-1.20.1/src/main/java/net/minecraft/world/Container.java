// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A fixed number of item slots. */
public interface Container {
    int m_6643_();

    boolean m_7983_();

    ItemStack m_8020_(int slot);

    ItemStack m_7407_(int slot, int amount);

    ItemStack m_8016_(int slot);

    void m_6836_(int slot, ItemStack stack);

    void m_6596_();

    boolean m_6542_(Player player);

    void m_6211_();

    default int m_6893_() {
        return 64;
    }

    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    default int getContainerSize() {
        return m_6643_();
    }

    default ItemStack getItem(int slot) {
        return m_8020_(slot);
    }

    default ItemStack removeItem(int slot, int amount) {
        return m_7407_(slot, amount);
    }

    default void setChanged() {
        m_6596_();
    }

    /** A player may use a block entity's container while it is in place and the player within 8 blocks. */
    static boolean m_272074_(BlockEntity entity, Player player) {
        return m_271806_(entity, player, 8);
    }

    static boolean m_271806_(BlockEntity entity, Player player, int distance) {
        if (entity.m_58904_() == null || entity.m_58904_().m_7702_(entity.m_58899_()) != entity) return false;
        return player.m_20275_(entity.m_58899_().m_123341_() + 0.5, entity.m_58899_().m_123342_() + 0.5,
                entity.m_58899_().m_123343_() + 0.5) <= (double) distance * distance;
    }
}
