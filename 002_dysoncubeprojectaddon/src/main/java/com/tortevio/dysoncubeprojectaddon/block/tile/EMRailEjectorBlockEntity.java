package com.tortevio.dysoncubeprojectaddon.block.tile;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.DCPContent;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The EM rail ejector: nine slots of items that carry solar sails or beams (the base mod's
 * components, the mod's beams, sails and their packages), filled by its users and through the
 * Forge item capability. Each server tick it launches up to four items into its owner's sphere
 * (the owner's UUID string, as ray receivers key it), which is made on the first launch, and
 * settles that sphere's stock into the star or the active Cosmic Heart.
 */
public class EMRailEjectorBlockEntity extends BlockEntity {
    public static final int LAUNCHES_PER_TICK = 4;

    private final ItemStackHandler items = new ItemStackHandler(9) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return launchable(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    private String sphereId = "";

    public EMRailEjectorBlockEntity(BlockPos pos, BlockState state) {
        super(DCPContent.BlockEntities.EM_RAILEJECTOR.get(), pos, state);
    }

    /** An item launches when it carries at least one sail or beam. */
    public static boolean launchable(ItemStack stack) {
        return !stack.m_41619_()
                && (DCPAttachments.SOLAR_SAIL.get(stack) > 0 || DCPAttachments.BEAM.get(stack) > 0);
    }

    /** Server tick, run by the block's ticker. */
    public void tick() {
        if (f_58857_ == null || f_58857_.f_46443_ || sphereId.isEmpty()) return;
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(f_58857_);
        if (data == null) return;
        int launched = 0;
        for (int slot = 0; slot < items.getSlots() && launched < LAUNCHES_PER_TICK; slot++) {
            while (launched < LAUNCHES_PER_TICK) {
                ItemStack stack = items.getStackInSlot(slot);
                if (stack.m_41619_() || !data.launch(sphereId, DCPAttachments.BEAM.get(stack),
                        DCPAttachments.SOLAR_SAIL.get(stack))) break;
                items.extractItem(slot, 1, false);
                launched++;
            }
        }
        if (launched == 0) return;
        Random random = ThreadLocalRandom.current();
        data.settle(sphereId, random, ownerOnline() ? random : null);
    }

    /** Whether the player owning the sphere is on the server (Primordial Qi grows only then). */
    private boolean ownerOnline() {
        try {
            return f_58857_.m_7654_() != null
                    && f_58857_.m_7654_().m_6846_().m_11259_(UUID.fromString(sphereId)) != null;
        } catch (IllegalArgumentException notAPlayer) {
            return false;
        }
    }

    public String getDysonSphereId() {
        return sphereId;
    }

    /** Binds an unbound ejector to the player's sphere; false when it already feeds one. */
    public boolean bindTo(UUID player) {
        if (!sphereId.isEmpty() || player == null) return false;
        sphereId = player.toString();
        m_6596_();
        return true;
    }

    /** Moves the selected stack of the inventory into the slots as far as they take it; true when any moved. */
    public boolean loadFrom(Inventory inventory) {
        ItemStack held = inventory.m_36056_();
        ItemStack rest = held;
        for (int slot = 0; slot < items.getSlots() && !rest.m_41619_(); slot++) {
            rest = items.insertItem(slot, rest, false);
        }
        if (rest.m_41613_() == held.m_41613_()) return false;
        inventory.m_6836_(inventory.f_35977_, rest);
        return true;
    }

    public IItemHandler getItemHandler() {
        return items;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_("sphereId", sphereId);
        tag.m_128365_("Items", items.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        sphereId = tag.m_128461_("sphereId");
        items.deserializeNBT(tag.m_128469_("Items"));
    }
}
