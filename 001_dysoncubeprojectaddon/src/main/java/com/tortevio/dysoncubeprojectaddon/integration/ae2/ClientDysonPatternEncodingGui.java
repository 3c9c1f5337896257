/*
 * Client screen that reuses the AE2 pattern terminal GUI, building a fresh
 * DysonPatternEncodingContainer for the terminal; encodingMenu() casts the stored container back
 * to that type, which the constructor guarantees.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.client.gui.implementations.GuiPatternTerm;

import net.minecraft.entity.player.InventoryPlayer;

/** AE2 pattern terminal screen backed by a DysonPatternEncodingContainer. */
public final class ClientDysonPatternEncodingGui extends GuiPatternTerm {

    public ClientDysonPatternEncodingGui(InventoryPlayer playerInventory, DysonPatternEncodingTerminal terminal) {
        super(playerInventory, terminal, new DysonPatternEncodingContainer(playerInventory, terminal));
    }

    public DysonPatternEncodingContainer encodingMenu() {
        return (DysonPatternEncodingContainer) this.field_147002_h;
    }
}
