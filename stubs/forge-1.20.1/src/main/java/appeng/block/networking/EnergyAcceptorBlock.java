// Stand-in for Applied Energistics 2 (1.20.1): the energy acceptor, which takes Forge Energy into its grid.
package appeng.block.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

/** The energy acceptor: its block entity takes any offer of Forge Energy (int amounts) and keeps the total. */
public class EnergyAcceptorBlock extends Block implements EntityBlock {
    /** AE2's one energy acceptor block. */
    public static final EnergyAcceptorBlock ENERGY_ACCEPTOR = new EnergyAcceptorBlock(BlockBehaviour.Properties.m_284310_());

    private final BlockEntityType<Acceptor> type = BlockEntityType.Builder
            .<Acceptor>m_155273_((pos, state) -> new Acceptor(this.type, pos, state), this).m_58966_(null);

    public EnergyAcceptorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return type.m_155264_(pos, state);
    }

    /** The acceptor's block entity; what it took stands for the grid's stored energy. */
    public static class Acceptor extends BlockEntity {
        private long stored;
        private final LazyOptional<IEnergyStorage> storage = LazyOptional.of(() -> new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                // Every positive offer is taken in full and added to stored, with no limit; AE2's
                // acceptor instead converts the Forge Energy to AE and takes only what its grid's
                // energy storage has room for.
                int accepted = Math.max(0, maxReceive);
                if (!simulate) stored += accepted;
                return accepted;
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                return (int) Math.min(Integer.MAX_VALUE, stored);
            }

            @Override
            public int getMaxEnergyStored() {
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        });

        public Acceptor(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return capability == ForgeCapabilities.ENERGY ? storage.cast() : super.getCapability(capability, side);
        }
    }
}
