// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

import appeng.container.AEBaseContainer;
import appeng.container.sync.handlers.ObjectSyncHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;

/** The named sync channels of one container; a name can be registered once. */
public final class SyncRegistrar {
    private final Map<String, Object> channels = new LinkedHashMap<>();
    private final AEBaseContainer owner;

    public SyncRegistrar(AEBaseContainer owner) {
        this.owner = owner;
    }

    public <T> ActionHandler<T> actionC2S(String name, StreamCodec<T> codec) {
        return register(name, new ActionHandler<>(name, codec, true, this));
    }

    public <T> ActionHandler<T> actionS2C(String name, StreamCodec<T> codec) {
        return register(name, new ActionHandler<>(name, codec, false, this));
    }

    public <T> ObjectSyncHandler<T> objectS2C(String name, SyncCodec<T> codec, T initial) {
        return register(name, new ObjectSyncHandler<>(name, codec, initial, this));
    }

    public Object get(String name) { return channels.get(name); }

    /**
     * The channel of that name on the receiving side. When the player's screen has a container of its own (as openGui
     * makes one beside the server's), a message crosses to the other container as a packet would; with one container
     * for both sides, it stays on this channel.
     */
    public Object receiver(String name, boolean toServer) {
        if (owner != null && owner.getInventoryPlayer().field_70458_d instanceof EntityPlayerMP player) {
            Container other = toServer ? (player.clientContainer == owner ? player.field_71070_bA : null)
                    : (player.field_71070_bA == owner ? player.clientContainer : null);
            if (other instanceof AEBaseContainer paired && other != owner && paired.syncRegistrar().get(name) != null) {
                return paired.syncRegistrar().get(name);
            }
        }
        return channels.get(name);
    }

    private <H> H register(String name, H handler) {
        if (channels.putIfAbsent(name, handler) != null) throw new IllegalArgumentException("Duplicate sync channel " + name);
        return handler;
    }
}
