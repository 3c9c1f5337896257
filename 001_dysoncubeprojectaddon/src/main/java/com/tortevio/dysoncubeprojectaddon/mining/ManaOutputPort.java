package com.tortevio.dysoncubeprojectaddon.mining;

/** Every five ticks on the server, asks the linked hub to push mana through this port. */
public final class ManaOutputPort extends MiningOutputPort {

    @Override
    public void func_145845_h() {
        // Skipped on the client and on invalid tiles. getTotalWorldTime % 5 lets one tick in five
        // through.
        if (field_145850_b == null || field_145850_b.field_72995_K || func_145837_r()
                || field_145850_b.func_82737_E() % 5L != 0) {
            return;
        }
        CosmicMiningHubTile hub = hub();
        if (hub != null) {
            hub.pushMana(this);
        }
    }
}
