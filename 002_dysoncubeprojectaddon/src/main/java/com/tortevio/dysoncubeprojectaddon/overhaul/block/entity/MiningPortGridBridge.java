/*
 * Grid bridge type for mining ports; it adds nothing to the base contract.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

public interface MiningPortGridBridge extends AE2GridNodeBridge {
}
