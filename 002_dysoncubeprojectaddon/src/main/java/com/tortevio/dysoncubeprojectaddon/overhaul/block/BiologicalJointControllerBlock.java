/*
 * Keeps the biological hub's ticking, screen and ownership handling, supplies the joint controller
 * block entity as the factory, and adds a facing state limited to the four horizontal directions.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import com.tortevio.dysoncubeprojectaddon.overhaul.block.entity.BiologicalJointControllerBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** The joint controller hub; its facing tells older saves where their members stood. */
public class BiologicalJointControllerBlock extends BiologicalHubBlock {
    /**
     * Only the four horizontal directions are listed, so no state of this block faces up or down.
     */
    public static final DirectionProperty FACING = DirectionProperty.m_156003_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    public BiologicalJointControllerBlock(Properties properties) {
        super(properties, BiologicalJointControllerBlockEntity::new);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering FACING here makes it part of this block's states; reading or setting a
        // property a state doesn't define fails.
        builder.m_61104_(FACING);
    }
}
