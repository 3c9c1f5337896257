/*
 * Contract for an AE2 grid node attached to a block entity: it exposes a capability, saves and
 * loads NBT, and follows the block entity's load, unload and removal calls.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import net.minecraft.nbt.CompoundTag;

public interface AE2GridNodeBridge {

    Object capability();

    CompoundTag save();

    void load(CompoundTag tag);

    void onLoad();

    void onChunkUnloaded();

    void setRemoved();

    void clearRemoved();

    void refreshStorage();
}
