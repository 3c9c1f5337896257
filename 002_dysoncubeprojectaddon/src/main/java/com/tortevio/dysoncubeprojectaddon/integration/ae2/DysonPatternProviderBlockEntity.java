/*
 * A pattern provider block entity with 32,768 slots that accept only Dyson pattern items and are
 * hidden from AE2 terminals. Instead of AE2's pattern list, its logic keeps a
 * DysonWorkbenchPatternIndex mapping slots to pattern tags. A single-slot change updates one
 * entry. An out-of-range change or loading from NBT rebuilds the whole index, and clearing the
 * content clears it. menuInventory exposes the same pattern inventory as a vanilla Container for
 * the provider menu.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** AE2 pattern provider that only holds Dyson patterns and keeps an index of them. */
public final class DysonPatternProviderBlockEntity extends PatternProviderBlockEntity {
    /**
     * Pattern slot count passed to the provider logic; every full-inventory loop below scans this
     * many slots.
     */
    static final int PATTERN_SLOTS = 32_768;

    public DysonPatternProviderBlockEntity(BlockPos pos, BlockState blockState) {
        super(AE2Integration.DYSON_PATTERN_PROVIDER_BLOCK_ENTITY.get(), pos, blockState);
    }

    @Override
    protected PatternProviderLogic createLogic() {
        WorkbenchProviderLogic logic = new WorkbenchProviderLogic();
        InternalInventory patterns = logic.getPatternInv();
        // The insert filter is installed only when the pattern inventory is an
        // AppEngInternalInventory; it refuses any item that is not a DysonPatternItem.
        if (patterns instanceof AppEngInternalInventory inventory) {
            inventory.setFilter(new IAEItemFilter() {
                @Override
                public boolean allowInsert(
                        InternalInventory ignored, int slot, ItemStack stack) {
                    return stack.m_41720_() instanceof DysonPatternItem;
                }
            });
        }
        return logic;
    }

    /**
     * The cast holds because createLogic always returns a WorkbenchProviderLogic.
     */
    DysonWorkbenchPatternIndex patternIndex() {
        return ((WorkbenchProviderLogic) getLogic()).index;
    }

    /**
     * Online means not removed, the main node active, and attached to this exact grid instance,
     * compared by reference.
     */
    boolean isOnlineOn(IGrid grid) {
        return !m_58901_() && getMainNode().isActive() && getMainNode().getGrid() == grid;
    }

    @Override
    public boolean isVisibleInTerminal() {
        // Kept out of AE2's pattern access terminal.
        return false;
    }

    Container menuInventory() {
        InternalInventory inventory = getLogic().getPatternInv();
        // Container view over the pattern inventory; reads and writes go straight to the AE2
        // inventory, so the logic's change handling keeps the index in step.
        return new Container() {
            @Override
            public int m_6643_() {
                return inventory.size();
            }

            @Override
            public boolean m_7983_() {
                // Emptiness is a linear scan that stops at the first non-empty slot.
                for (ItemStack stack : inventory) {
                    if (!stack.m_41619_()) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public ItemStack m_8020_(int slot) {
                return inventory.getStackInSlot(slot);
            }

            @Override
            public ItemStack m_7407_(int slot, int amount) {
                return inventory.extractItem(slot, amount, false);
            }

            @Override
            public ItemStack m_8016_(int slot) {
                // Removes the slot's whole current stack.
                return inventory.extractItem(slot, m_8020_(slot).m_41613_(), false);
            }

            @Override
            public void m_6836_(int slot, ItemStack stack) {
                // Empty stacks (clearing) and Dyson patterns are written; any other stack is
                // ignored without error.
                if (stack.m_41619_() || m_7013_(slot, stack)) {
                    inventory.setItemDirect(slot, stack);
                }
            }

            @Override
            public boolean m_7013_(int slot, ItemStack stack) {
                return stack.m_41720_() instanceof DysonPatternItem;
            }

            @Override
            public void m_6596_() {
                DysonPatternProviderBlockEntity.this.m_6596_();
            }

            @Override
            public boolean m_6542_(Player player) {
                // Usability is decided by the block entity's position and state, not by the
                // inventory.
                return Container.m_272074_(DysonPatternProviderBlockEntity.this, player);
            }

            @Override
            public void m_6211_() {
                // Clears by writing an empty stack into each of the slots.
                for (int slot = 0; slot < m_6643_(); slot++) {
                    inventory.setItemDirect(slot, ItemStack.f_41583_);
                }
            }
        };
    }

    /** Provider logic that keeps the Dyson pattern index in sync with the pattern inventory. */
    private final class WorkbenchProviderLogic extends PatternProviderLogic {
        /**
         * Slot-to-tag index that stands in for AE2's pattern list; owned by this logic and reached
         * through patternIndex().
         */
        private final DysonWorkbenchPatternIndex index = new DysonWorkbenchPatternIndex();

        private WorkbenchProviderLogic() {
            super(DysonPatternProviderBlockEntity.this.getMainNode(),
                    DysonPatternProviderBlockEntity.this, PATTERN_SLOTS);
        }

        // Patterns are tracked by the index instead of AE2's pattern list.
        @Override
        public void updatePatterns() {}

        @Override
        public void readFromNBT(CompoundTag tag) {
            super.readFromNBT(tag);
            // The stacks have just been replaced from NBT, so the index is rebuilt from the loaded
            // inventory.
            rebuildIndex();
        }

        @Override
        public void onChangeInventory(InternalInventory inventory, int slot) {
            // An in-range slot updates just that entry, with a null tag for an empty or non-Dyson
            // stack; any other slot value rebuilds the whole index.
            if (slot >= 0 && slot < inventory.size()) {
                index.set(slot, patternTag(inventory.getStackInSlot(slot)));
            } else {
                rebuildIndex();
            }
            // Marks the provider for saving after every inventory change, including rebuilds.
            saveChanges();
        }

        @Override
        public void clearContent() {
            super.clearContent();
            // The index is cleared after the content so both end up empty.
            index.clear();
        }

        private void rebuildIndex() {
            // Starts from an empty index and records only slots that have a non-null pattern tag.
            index.clear();
            InternalInventory inventory = getPatternInv();
            for (int slot = 0; slot < inventory.size(); slot++) {
                CompoundTag tag = patternTag(inventory.getStackInSlot(slot));
                if (tag != null) {
                    index.set(slot, tag);
                }
            }
        }

        private CompoundTag patternTag(ItemStack pattern) {
            // Returns the stack's own tag for a Dyson pattern, which may itself be null, and null
            // for anything else.
            return pattern.m_41720_() instanceof DysonPatternItem ? pattern.m_41783_() : null;
        }
    }
}
