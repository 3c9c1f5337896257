// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.crafting.CraftingBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A block of a crafting CPU multiblock; its type says what it adds to the CPU. */
public class CraftingUnitBlock extends AEBaseEntityBlock<CraftingBlockEntity> {
    public final ICraftingUnitType type;

    public CraftingUnitBlock(ICraftingUnitType type) {
        super(BlockBehaviour.Properties.m_284310_());
        this.type = type;
    }
}
