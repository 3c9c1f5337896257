// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus so mods attach capability providers to blocks and block entity types. */
public class RegisterCapabilitiesEvent extends Event {
    /** Answers for block entities of {@code type} only. */
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability,
            BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        capability.addProvider((level, pos, state, blockEntity, context) ->
                blockEntity != null && blockEntity.m_58903_() == type
                        ? provider.getCapability((BE) blockEntity, context) : null);
    }

    /** Answers for positions holding one of {@code blocks}. */
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider,
            Block... blocks) {
        java.util.List<Block> matching = java.util.List.of(blocks);
        capability.addProvider((level, pos, state, blockEntity, context) ->
                state != null && matching.contains(state.m_60734_())
                        ? provider.getCapability(level, pos, state, blockEntity, context) : null);
    }
}
