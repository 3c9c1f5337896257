/*
 * Maps a biological hub interaction to Minecraft result codes for plain clicks and item use. On
 * the client both methods return SUCCESS without running the supplier. On the server the supplier
 * runs once, and a false result gives FAIL for a plain click but CONSUME_PARTIAL for item use.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import java.util.function.BooleanSupplier;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;

public final class BiologicalHubInteraction {

    private BiologicalHubInteraction() {
    }

    public static InteractionResult useWithoutItem(boolean remote, BooleanSupplier interaction) {
        if (remote) {
            return InteractionResult.SUCCESS;
        }
        return interaction.getAsBoolean() ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    public static ItemInteractionResult useItemOn(boolean remote, BooleanSupplier interaction) {
        if (remote) {
            return ItemInteractionResult.SUCCESS;
        }
        return interaction.getAsBoolean() ? ItemInteractionResult.CONSUME : ItemInteractionResult.CONSUME_PARTIAL;
    }
}
