// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.helpers;

import java.util.Optional;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import net.minecraft.world.entity.player.Player;

/** A player acting, maybe through a machine (a terminal, say). */
public record PlayerSource(Player playerEntity, IActionHost via) implements IActionSource {
    @Override
    public Optional<Player> player() {
        return Optional.ofNullable(playerEntity);
    }

    @Override
    public Optional<IActionHost> machine() {
        return Optional.ofNullable(via);
    }
}
