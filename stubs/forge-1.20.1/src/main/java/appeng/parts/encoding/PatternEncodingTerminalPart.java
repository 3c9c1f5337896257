// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.parts.encoding;

import appeng.api.parts.IPartItem;
import appeng.helpers.IPatternTerminalMenuHost;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.reporting.AbstractTerminalPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

/** The pattern encoding terminal part: a terminal that owns a pattern encoding logic. */
public class PatternEncodingTerminalPart extends AbstractTerminalPart implements IPatternTerminalMenuHost {
    /**
     * In AE2 the part also drops the blank and encoded patterns held by this logic when it is
     * removed; this stub defines no such drop.
     */
    private final PatternEncodingLogic logic = new PatternEncodingLogic(this);

    public PatternEncodingTerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    @Override
    public PatternEncodingLogic getLogic() {
        return logic;
    }

    @Override
    public MenuType<?> getMenuType(Player player) {
        return PatternEncodingTermMenu.TYPE;
    }

    @Override
    public void readFromNBT(CompoundTag data) {
        super.readFromNBT(data);
        logic.readFromNBT(data);
    }

    @Override
    public void writeToNBT(CompoundTag data) {
        super.writeToNBT(data);
        logic.writeToNBT(data);
    }
}
