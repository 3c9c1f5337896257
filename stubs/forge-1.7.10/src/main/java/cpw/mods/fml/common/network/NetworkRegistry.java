// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.network;

import java.util.IdentityHashMap;
import java.util.Map;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<Object, IGuiHandler> guiHandlers = new IdentityHashMap<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) { return new SimpleNetworkWrapper(name); }

    /** registerGuiHandler: the handler EntityPlayer.openGui uses for this mod instance */
    public void registerGuiHandler(Object mod, IGuiHandler handler) { guiHandlers.put(mod, handler); }

    /** The GUI handler of a mod instance, or null. */
    public IGuiHandler getGuiHandler(Object mod) { return guiHandlers.get(mod); }
}
