package com.tortevio.dysoncubeprojectaddon;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class DysonCellCreativeSafety {
    private DysonCellCreativeSafety() {
    }

    /**
     * Blocks the update when the incoming stack has a true networkSummary flag, or when the
     * current stack's contents require one. A stack without the contents component never causes a
     * block on its own side.
     */
    public static boolean blocksUpdate(ItemStack current, ItemStack incoming) {
        return blocksUpdate(current, incoming, DCPAttachments.DYSON_AE_CELL_CONTENTS.get());
    }

    static boolean blocksUpdate(
            ItemStack current,
            ItemStack incoming,
            DataComponentType<CompoundTag> contentsComponent
    ) {
        CompoundTag incomingTag = incoming.get(contentsComponent);
        if (incomingTag != null && incomingTag.getBoolean("networkSummary")) {
            return true;
        }
        CompoundTag existingTag = current.get(contentsComponent);
        return existingTag != null && DCPAttachments.requiresCellNetworkSummary(existingTag);
    }
}
