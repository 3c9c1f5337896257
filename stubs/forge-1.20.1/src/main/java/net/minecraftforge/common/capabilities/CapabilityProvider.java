// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of objects that carry capabilities (block entities). On first use it posts an {@link AttachCapabilitiesEvent}
 * for its base type on the Forge bus and then answers from the providers the handlers attached.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private List<ICapabilityProvider> attached;
    private List<Runnable> invalidationListeners;
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    /** Posts the attach event once; later calls do nothing. */
    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        if (attached != null) return;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        attached = List.of();
        invalidationListeners = List.of();
        MinecraftForge.EVENT_BUS.post(event);
        attached = new ArrayList<>(event.getCapabilities().values());
        invalidationListeners = new ArrayList<>(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        gatherCapabilities();
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider provider : attached) {
            LazyOptional<T> result = provider.getCapability(capability, side);
            if (result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    /** Drops every attached handler (e.g. when the block entity is removed); listeners are told. */
    public void invalidateCaps() {
        gatherCapabilities();
        valid = false;
        invalidationListeners.forEach(Runnable::run);
    }

    public void reviveCaps() {
        valid = true;
    }
}
