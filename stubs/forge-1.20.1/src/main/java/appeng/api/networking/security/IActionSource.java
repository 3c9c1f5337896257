// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.security;

import java.util.Optional;

import appeng.me.helpers.MachineSource;
import appeng.me.helpers.PlayerSource;

import net.minecraft.world.entity.player.Player;

/** Who acts on a grid: a player (maybe through a machine) or a machine. */
public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource ofPlayer(Player player) {
        return new PlayerSource(player, null);
    }

    static IActionSource ofPlayer(Player player, IActionHost host) {
        return new PlayerSource(player, host);
    }

    static IActionSource ofMachine(IActionHost host) {
        return new MachineSource(host);
    }

    /** A source with neither a player nor a machine. */
    static IActionSource empty() {
        return new MachineSource(null);
    }
}
