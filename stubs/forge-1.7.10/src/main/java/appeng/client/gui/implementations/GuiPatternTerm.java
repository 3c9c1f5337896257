// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.gui.implementations;

import appeng.container.implementations.ContainerPatternTerm;
import appeng.parts.reporting.PartPatternTerminal;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.entity.player.InventoryPlayer;

/** The pattern terminal screen: the terminal screen plus an encode button and a crafting/processing toggle. */
public class GuiPatternTerm extends GuiMEMonitorable {
    private final ContainerPatternTerm container;
    private GuiButton encodeButton;
    private GuiButton modeButton;

    public GuiPatternTerm(InventoryPlayer inventoryPlayer, PartPatternTerminal host, ContainerPatternTerm container) {
        super(inventoryPlayer, host, container);
        this.container = container;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        encodeButton = new GuiButton(0, field_147003_i + 147, field_147009_r + 124, 16, 16, "");
        modeButton = new GuiButton(1, field_147003_i + 173, field_147009_r + 92, 16, 16, "");
        field_146292_n.add(encodeButton);
        field_146292_n.add(modeButton);
    }

    /**
     * Calls the container directly on the client, where AE2 sends encode and mode changes to the
     * server as packets.
     */
    @Override
    protected void func_146284_a(GuiButton button) {
        if (button == encodeButton) container.encode();
        else if (button == modeButton) container.setCraftingMode(!container.isCraftingMode());
        else super.func_146284_a(button);
    }
}
