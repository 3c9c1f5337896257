/*
 * Makes AE2's NetworkStorage implement AE2ExactAmountStorageView by flattening its priority map
 * into one unmodifiable list of storages. The list follows the map's key order, then each
 * priority's own list order.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.storage.MEStorage;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2ExactAmountStorageView;

import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "appeng.me.storage.NetworkStorage", remap = false)
@Pseudo
public abstract class NetworkStorageExactAmountViewMixin
        implements AE2ExactAmountStorageView {
    @Shadow
    @Final
    private NavigableMap<Integer, List<MEStorage>> priorityInventory;

    @Override
    public List<MEStorage> dcpAddon$amountStorages() {
        return priorityInventory.values().stream().flatMap(Collection::stream).toList();
    }
}
