// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.security;

import net.minecraft.entity.player.EntityPlayer;

public class PlayerSource extends BaseActionSource {
    public final EntityPlayer player;

    public PlayerSource(EntityPlayer player, IActionHost via) {
        this.player = player;
    }
}
