/*
 * Lets callers ask for the Dyson status of a crafting CPU by its serial.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

public interface DysonCraftingCPUStatusMenu {
    DysonCraftingCPUStatus dcpAddon$craftingCPUStatus(int serial);
}
