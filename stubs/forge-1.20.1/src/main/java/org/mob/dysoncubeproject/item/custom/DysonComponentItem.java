// Stand-in for the Dyson Cube Project base mod (1.20.1): the component items (solar sails, beams) the addon reads.
package org.mob.dysoncubeproject.item.custom;

import net.minecraft.world.item.Item;

/** An item that adds solar sails and beams to a Dyson sphere when launched. */
public class DysonComponentItem extends Item {
    private final int solarSail;
    private final int beam;

    public DysonComponentItem(Item.Properties properties, int solarSail, int beam) {
        super(properties);
        this.solarSail = solarSail;
        this.beam = beam;
    }

    /** Solar sails one item adds. */
    public int getSolarSail() {
        return solarSail;
    }

    /** Beams one item adds. */
    public int getBeam() {
        return beam;
    }
}
