// Stand-in for JEI (Minecraft 1.20.1): only the members this mod calls.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

/** Helps transfer handlers report errors. */
public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);
}
