package com.tortevio.dysoncubeprojectaddon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class DysonCellCreativeSafety {
    private DysonCellCreativeSafety() {
    }

    /**
     * Blocks the update when the incoming stack has a true networkSummary flag, or when the
     * current stack's contents require one. A stack without contents reads as an empty table, which
     * never causes a block on its own side.
     */
    public static boolean blocksUpdate(ItemStack current, ItemStack incoming) {
        return blocksUpdate(current, incoming, DCPAttachments.DYSON_AE_CELL_CONTENTS);
    }

    static boolean blocksUpdate(
            ItemStack current,
            ItemStack incoming,
            DCPAttachments.AttachmentKey<CompoundTag> contentsComponent
    ) {
        if (contentsComponent.get(incoming).m_128471_("networkSummary")) {
            return true;
        }
        return DCPAttachments.requiresCellNetworkSummary(contentsComponent.get(current));
    }
}
