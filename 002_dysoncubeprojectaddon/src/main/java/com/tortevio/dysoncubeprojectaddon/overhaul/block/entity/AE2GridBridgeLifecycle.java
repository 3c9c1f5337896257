/*
 * Holds one replaceable setup hook for block entities that bridge to an AE2 grid. Until
 * registerInitializer is called, the hook does nothing. initialize runs the hook only for a block
 * entity that is non-null, not removed and in a server-side level.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class AE2GridBridgeLifecycle {
    private static Consumer<BlockEntity> initializer = owner -> {
    };

    private AE2GridBridgeLifecycle() {
    }

    public static void registerInitializer(Consumer<BlockEntity> initializer) {
        // A null hook throws here, so the stored hook is never null.
        AE2GridBridgeLifecycle.initializer = Objects.requireNonNull(initializer);
    }

    public static void initialize(BlockEntity owner) {
        if (owner == null || owner.isRemoved() || owner.getLevel() == null || owner.getLevel().isClientSide()) {
            return;
        }
        initializer.accept(owner);
    }
}
