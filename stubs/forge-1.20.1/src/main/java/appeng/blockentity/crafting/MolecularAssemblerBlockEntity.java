// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.blockentity.crafting;

import appeng.blockentity.grid.AENetworkBlockEntity;
import appeng.menu.AutoCraftingMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The molecular assembler; holds the 3x3 grid it crafts in. */
public class MolecularAssemblerBlockEntity extends AENetworkBlockEntity {
    private final CraftingContainer craftingInv = new TransientCraftingContainer(new AutoCraftingMenu(), 3, 3);

    public MolecularAssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
