// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.block.storage;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.storage.DriveBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The ME drive block; its block entity type is bound at registration. */
public class DriveBlock extends AEBaseEntityBlock<DriveBlockEntity> {
    public DriveBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }
}
