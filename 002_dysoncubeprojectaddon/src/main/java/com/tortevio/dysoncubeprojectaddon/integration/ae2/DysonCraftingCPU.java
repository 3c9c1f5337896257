/*
 * Declares one accessor that returns a crafting CPU's status object.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

public interface DysonCraftingCPU {
    DysonCraftingCPUStatus dcpAddon$craftingCPUStatus();
}
