/*
 * Wraps a DysonStorageCellInventory built with a null second argument and forwards each storage
 * call to it unchanged; the only difference is that isBulk reports true. The wrapper also exposes
 * the delegate's type count and total display for tooltips, plus a description chosen by kind.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DysonBulkStorageCellInventory implements DysonCellStorage {
    private final DysonStorageCellInventory delegate;

    public DysonBulkStorageCellInventory(ItemStack stack, DysonStorageCellInventory.Kind kind) {
        // The wrapper keeps no state besides this delegate, so insert, extract and batching
        // behaviour is entirely the delegate's.
        delegate = new DysonStorageCellInventory(stack, null, kind);
    }

    @Override
    public DysonStorageCellInventory.Kind kind() {
        return delegate.kind();
    }

    @Override
    public List<DysonStorageCellInventory.ExactEntry> exactEntries() {
        return delegate.exactEntries();
    }

    @Override
    public DysonStorageAmount insertExact(ResourceLocation id, DysonStorageAmount amount, boolean simulate) {
        return delegate.insertExact(id, amount, simulate);
    }

    @Override
    public DysonStorageAmount extractExact(ResourceLocation id, DysonStorageAmount maximum, boolean simulate) {
        return delegate.extractExact(id, maximum, simulate);
    }

    @Override
    public void beginBatch() {
        delegate.beginBatch();
    }

    @Override
    public void endBatch() {
        delegate.endBatch();
    }

    @Override
    public boolean isBulk() {
        return true;
    }

    public int getStoredTypeCount() {
        return delegate.getStoredTypeCount();
    }

    public String getTotalDisplay() {
        return delegate.getTotalDisplay();
    }

    public Component getDescription() {
        // The item kind maps to the storage cell key; any other kind, fluid included, maps to the
        // fluid storage cell key.
        return Component.m_237115_(kind() == DysonStorageCellInventory.Kind.ITEM
                ? "item.dysoncubeproject_addon.dyson_storage_cell"
                : "item.dysoncubeproject_addon.dyson_fluid_storage_cell");
    }
}
