// Stand-in for JEI (Minecraft 1.20.1): the runtime side that loads a plugin and records what it registers.
package mezz.jei.library.transfer;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.network.chat.Component;

/** Makes transfer errors that keep their message. */
public class RecipeTransferHandlerHelper implements IRecipeTransferHandlerHelper {
    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
        return new UserError(tooltipMessage);
    }

    /** An error shown to the user with its message as the tooltip. */
    public record UserError(Component message) implements IRecipeTransferError {
        @Override
        public Type getType() {
            return Type.USER_FACING;
        }
    }
}
