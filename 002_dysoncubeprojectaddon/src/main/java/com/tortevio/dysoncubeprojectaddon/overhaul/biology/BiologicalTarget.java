/*
 * Bundles an entity's id, type, spawn egg, description key and loot table; predictions use only
 * the id.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.biology;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.SpawnEggItem;

public record BiologicalTarget(
        ResourceLocation id,
        EntityType<?> entityType,
        SpawnEggItem spawnEgg,
        String descriptionId,
        ResourceLocation lootTable) {

    /**
     * Namespace of id.
     */
    public String modId() {
        return id.m_135827_();
    }
}
