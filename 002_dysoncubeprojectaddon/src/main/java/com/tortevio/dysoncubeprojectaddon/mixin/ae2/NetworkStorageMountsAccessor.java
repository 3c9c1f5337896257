/*
 * Gives read access to NetworkStorage's priorityInventory map, which groups MEStorage lists under
 * integer keys.
 */
package com.tortevio.dysoncubeprojectaddon.mixin.ae2;

import appeng.api.storage.MEStorage;

import java.util.List;
import java.util.NavigableMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "appeng.me.storage.NetworkStorage", remap = false)
public interface NetworkStorageMountsAccessor {
    
    /**
     * Returns the field's own map object, not a copy.
     */
    @Accessor("priorityInventory")
    NavigableMap<Integer, List<MEStorage>> dyson$getMountedInventory();
}
