// Stand-in for NEI (GTNH): only the members this mod calls.
package codechicken.nei.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import codechicken.nei.recipe.ICraftingHandler;
import codechicken.nei.recipe.IRecipeHandler;
import codechicken.nei.recipe.IUsageHandler;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.item.ItemStack;

/** NEI registration. What is registered is kept in the public lists and maps below, in registration order. */
public class API {
    public static final List<ICraftingHandler> craftingHandlers = new ArrayList<>();
    public static final List<IUsageHandler> usageHandlers = new ArrayList<>();
    /** Catalyst stacks by handler. */
    public static final Map<IRecipeHandler, List<ItemStack>> catalysts = new LinkedHashMap<>();
    /** Overlay handlers by screen class, then by overlay identifier. */
    public static final Map<Class<? extends GuiContainer>, Map<String, IOverlayHandler>> overlayHandlers = new HashMap<>();

    public static void registerRecipeHandler(ICraftingHandler handler) {
        if (!craftingHandlers.contains(handler)) craftingHandlers.add(handler);
    }

    public static void registerUsageHandler(IUsageHandler handler) {
        if (!usageHandlers.contains(handler)) usageHandlers.add(handler);
    }

    public static void addRecipeCatalyst(ItemStack stack, IRecipeHandler handler) {
        catalysts.computeIfAbsent(handler, h -> new ArrayList<>()).add(stack);
    }

    public static void registerGuiOverlayHandler(Class<? extends GuiContainer> screen, IOverlayHandler handler, String identifier) {
        overlayHandlers.computeIfAbsent(screen, s -> new HashMap<>()).put(identifier, handler);
    }
}
