// Stand-in for Flux Networks (Forge 1.20.1): a flux plug, which takes energy into its network.
package sonar.fluxnetworks.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/** A flux plug: its block entity takes any offer of Flux energy (long amounts) into the network it holds. */
public class FluxPlugBlock extends Block implements EntityBlock {
    /** The mod's one flux plug block. */
    public static final FluxPlugBlock FLUX_PLUG = new FluxPlugBlock(BlockBehaviour.Properties.m_284310_());

    private final BlockEntityType<Plug> type = BlockEntityType.Builder
            .<Plug>m_155273_((pos, state) -> new Plug(this.type, pos, state), this).m_58966_(null);

    public FluxPlugBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return type.m_155264_(pos, state);
    }

    /** The plug's block entity; its energy is the network's, here held by the plug. */
    public static class Plug extends BlockEntity {
        private long stored;
        private final LazyOptional<IFNEnergyStorage> storage = LazyOptional.of(() -> new IFNEnergyStorage() {
            @Override
            public long receiveEnergyL(long maxReceive, boolean simulate) {
                // This stub takes the whole offer, capped only so stored stays at or below
                // Long.MAX_VALUE, with no transfer limit; a real plug caps each offer at its
                // configured limit. A negative offer gives 0.
                long accepted = Math.max(0L, Math.min(maxReceive, Long.MAX_VALUE - stored));
                if (!simulate) stored += accepted;
                return accepted;
            }

            @Override
            public long extractEnergyL(long maxExtract, boolean simulate) {
                return 0L;
            }

            @Override
            public long getEnergyStoredL() {
                return stored;
            }

            @Override
            public long getMaxEnergyStoredL() {
                return Long.MAX_VALUE;
            }

            @Override
            public boolean canReceive() {
                return true;
            }

            @Override
            public boolean canExtract() {
                return false;
            }
        });

        public Plug(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return capability == FluxCapabilities.FN_ENERGY_STORAGE ? storage.cast() : super.getCapability(capability, side);
        }
    }
}
