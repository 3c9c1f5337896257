package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.util.WorldCoord;
import appeng.tile.crafting.TileCraftingTile;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * Lets a crafting CPU holding a Dyson crafting unit form although AE2 rejects it: the unit reports
 * Long.MAX_VALUE bytes, so any second storage tile overflows AE2's byte sum.
 */
public final class DysonCraftingCapacity {

    private DysonCraftingCapacity() {
    }

    /** Added to AE2's crafting CPU cluster by DysonCraftingClusterMixin. */
    public interface Cluster {
        /** Marks the cluster as capped: unlimited raw storage, shared out by its sessions. */
        void dysonAddon$setStorageCapacity();
    }

    /**
     * True when every position in the box holds a live AE2 crafting tile and at least one of them
     * is a Dyson crafting unit. The box is checked here in full, because the caller also runs
     * after AE2 has rejected the structure for a reason other than the byte sum.
     */
    public static boolean hasValidDysonStorage(World world, WorldCoord min, WorldCoord max) {
        if (world == null || min == null || max == null) return false;
        boolean dysonStorage = false;
        for (int x = min.x; x <= max.x; x++) {
            for (int y = min.y; y <= max.y; y++) {
                for (int z = min.z; z <= max.z; z++) {
                    TileEntity tile = world.func_147438_o(x, y, z);
                    if (!(tile instanceof TileCraftingTile) || tile.func_145837_r()) return false;
                    dysonStorage |= tile instanceof DysonCraftingUnitTile;
                }
            }
        }
        return dysonStorage;
    }
}
