// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.gameevent;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.relauncher.Side;
import net.minecraft.world.World;

public class TickEvent extends Event {
    public enum Type { WORLD, PLAYER, CLIENT, SERVER, RENDER }

    public enum Phase { START, END }

    public final Phase phase;

    /**
     * The type and side arguments are dropped here, and WorldTickEvent drops its world, while FML
     * keeps all three as public fields.
     */
    public TickEvent(Type type, Side side, Phase phase) {
        this.phase = phase;
    }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) { super(Type.SERVER, Side.SERVER, phase); }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(Type.CLIENT, Side.CLIENT, phase); }
    }

    public static class WorldTickEvent extends TickEvent {
        public WorldTickEvent(Side side, Phase phase, World world) {
            super(Type.WORLD, side, phase);
        }
    }
}
