package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import com.tortevio.dysoncubeprojectaddon.overhaul.OverhaulContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;

/**
 * Lets neighbours take the mined items of the hub its port cluster reaches. With no hub it shows
 * no slots; nothing can be put in through it.
 */
public final class MiningItemOutputPortBlockEntity extends MiningOutputPortBlockEntity {
    private final IItemHandler outputHandler = new OutputHandler();

    public MiningItemOutputPortBlockEntity(BlockPos pos, BlockState state) {
        super(OverhaulContent.getMiningItemOutputPortBEType(), pos, state);
    }

    public IItemHandler getOutputHandler() {
        return outputHandler;
    }

    /** Looks the hub up on every call, so a port follows its cluster as it changes. */
    private final class OutputHandler implements IItemHandler {
        private IItemHandler hub() {
            CosmicMiningHubBlockEntity hub = findHub();
            return hub == null ? null : hub.getOutputItems();
        }

        @Override
        public int getSlots() {
            IItemHandler hub = hub();
            return hub == null ? 0 : hub.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            IItemHandler hub = hub();
            return hub == null ? ItemStack.f_41583_ : hub.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            IItemHandler hub = hub();
            return hub == null ? ItemStack.f_41583_ : hub.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            IItemHandler hub = hub();
            return hub == null ? 0 : hub.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    }
}
