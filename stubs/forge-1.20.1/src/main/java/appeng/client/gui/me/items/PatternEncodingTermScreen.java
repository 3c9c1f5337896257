// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.client.gui.me.items;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.TabButton;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.EncodingMode;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The pattern encoding terminal screen: one tab per encoding mode, which switches the menu's mode, and the encode
 * button, which has the menu encode the grid.
 */
public class PatternEncodingTermScreen<C extends PatternEncodingTermMenu> extends MEStorageScreen<C> {
    private final Map<EncodingMode, TabButton> modeTabButtons = new EnumMap<>(EncodingMode.class);

    public PatternEncodingTermScreen(C menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
        for (EncodingMode mode : EncodingMode.values()) {
            modeTabButtons.put(mode, new TabButton(
                    Component.m_237115_("gui.ae2." + mode.name().toLowerCase(Locale.ROOT)),
                    button -> menu.setMode(mode)));
        }
    }

    @Override
    protected void init() {
        super.init();
        int y = f_97736_;
        for (TabButton tab : modeTabButtons.values()) {
            tab.m_264152_(f_97735_ + f_97726_, y);
            m_142416_(tab);
            y += 24;
        }
        m_142416_(Button.m_253074_(Component.m_237115_("gui.tooltips.ae2.Encode"), button -> f_97732_.encode())
                .m_252987_(f_97735_ + 87, f_97736_ + 99, 12, 12).m_253136_());
    }
}
