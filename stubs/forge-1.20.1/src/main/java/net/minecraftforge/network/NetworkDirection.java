// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.network;

import net.minecraftforge.fml.LogicalSide;

/** Which way a packet travels. */
public enum NetworkDirection {
    PLAY_TO_SERVER(LogicalSide.SERVER),
    PLAY_TO_CLIENT(LogicalSide.CLIENT);

    private final LogicalSide receptionSide;

    NetworkDirection(LogicalSide receptionSide) {
        this.receptionSide = receptionSide;
    }
}
