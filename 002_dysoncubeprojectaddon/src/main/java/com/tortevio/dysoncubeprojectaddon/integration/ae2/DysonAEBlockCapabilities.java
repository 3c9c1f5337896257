/*
 * Registers block capabilities for the given crafting and I/O port block entity types. Both types
 * expose themselves, from any side, as AE2 in-world grid node hosts, and the port also exposes an
 * item handler that its getExposedItemHandler picks for each side.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AECapabilities;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.blockentity.storage.IOPortBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

final class DysonAEBlockCapabilities {
    private DysonAEBlockCapabilities() {
    }

    static void register(RegisterCapabilitiesEvent event,
            BlockEntityType<CraftingBlockEntity> craftingType,
            BlockEntityType<? extends IOPortBlockEntity> portType) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, craftingType,
                (blockEntity, side) -> blockEntity);
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, portType,
                (blockEntity, side) -> blockEntity);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, portType,
                (blockEntity, side) -> blockEntity.getExposedItemHandler(side));
    }
}
