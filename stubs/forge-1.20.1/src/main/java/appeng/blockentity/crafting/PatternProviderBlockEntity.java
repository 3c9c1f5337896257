// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.crafting;

import java.util.EnumSet;

import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The pattern provider block: pushes patterns to all six neighbours. */
public class PatternProviderBlockEntity extends AENetworkBlockEntity implements PatternProviderLogicHost {
    protected final PatternProviderLogic logic = createLogic();

    public PatternProviderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected PatternProviderLogic createLogic() {
        return new PatternProviderLogic(getMainNode(), this);
    }

    @Override
    protected void onReady() {
        super.onReady();
        logic.updatePatterns();
    }

    @Override
    public PatternProviderLogic getLogic() {
        return logic;
    }

    @Override
    public BlockEntity getBlockEntity() {
        return this;
    }

    @Override
    public EnumSet<Direction> getTargets() {
        // Pushes always target all six sides in this stub. The Applied Energistics 2 provider
        // targets only the one side it faces once it has been turned to a direction.
        return EnumSet.allOf(Direction.class);
    }

    @Override
    public boolean isVisibleInTerminal() {
        return true;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        logic.readFromNBT(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        logic.writeToNBT(tag);
    }
}
