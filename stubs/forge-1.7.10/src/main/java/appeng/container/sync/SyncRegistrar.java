// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync;

import java.util.LinkedHashMap;
import java.util.Map;

import appeng.container.sync.handlers.ObjectSyncHandler;

/** The named sync channels of one container; a name can be registered once. */
public final class SyncRegistrar {
    private final Map<String, Object> channels = new LinkedHashMap<>();

    public <T> ActionHandler<T> actionC2S(String name, StreamCodec<T> codec) {
        return register(name, new ActionHandler<>(name, codec, true));
    }

    public <T> ActionHandler<T> actionS2C(String name, StreamCodec<T> codec) {
        return register(name, new ActionHandler<>(name, codec, false));
    }

    public <T> ObjectSyncHandler<T> objectS2C(String name, SyncCodec<T> codec, T initial) {
        return register(name, new ObjectSyncHandler<>(name, codec, initial));
    }

    public Object get(String name) { return channels.get(name); }

    private <H> H register(String name, H handler) {
        if (channels.putIfAbsent(name, handler) != null) throw new IllegalArgumentException("Duplicate sync channel " + name);
        return handler;
    }
}
