// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.inventories;

import net.minecraft.resources.ResourceLocation;

/** A machine whose inventory is split into named parts. */
public interface ISegmentedInventory {
    ResourceLocation CELLS = new ResourceLocation("ae2", "cells");

    /** The named part, or null. */
    InternalInventory getSubInventory(ResourceLocation id);
}
