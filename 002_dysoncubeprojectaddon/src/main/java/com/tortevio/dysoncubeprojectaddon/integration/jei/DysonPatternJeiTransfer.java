/*
 * Builds JEI recipe-transfer handlers that fill the Dyson pattern encoding menu from the recipe a
 * player is viewing. register installs four handlers on one menu type. Crafting and compression
 * recipes share the 3x3 grid path, while smelting and blasting share the single-input path.
 * transferRecipe unwraps the RecipeHolder, dispatches on InputKind and builds a list of chosen
 * input stacks, each with count 1, checked against the recipe's ingredients. Any mismatch becomes
 * a user error tooltip; otherwise null is returned, and the menu is only changed when doTransfer
 * is true.
 */
package com.tortevio.dysoncubeprojectaddon.integration.jei;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.AE2Integration;
import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonPatternEncodingMenu;
import com.tortevio.dysoncubeprojectaddon.recipe.CompressionRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * One instance serves one recipe type, and inputKind decides which validation path its recipes
 * take.
 */
final class DysonPatternJeiTransfer<R> implements IRecipeTransferHandler<DysonPatternEncodingMenu, R> {
    /**
     * Chooses the input layout to validate: a nine-slot grid for CRAFTING, or a single ingredient
     * for SMELTING and BLASTING.
     */
    enum InputKind { CRAFTING, SMELTING, BLASTING }

    private final RecipeType<R> recipeType;
    private final MenuType<DysonPatternEncodingMenu> menuType;
    private final IRecipeTransferHandlerHelper transferHelper;
    private final InputKind inputKind;

    DysonPatternJeiTransfer(
        final RecipeType<R> recipeType,
        final MenuType<DysonPatternEncodingMenu> menuType,
        final IRecipeTransferHandlerHelper transferHelper,
        final InputKind inputKind
    ) {
        this.recipeType = recipeType;
        this.menuType = menuType;
        this.transferHelper = transferHelper;
        this.inputKind = inputKind;
    }

    /**
     * The compression type is registered with InputKind.CRAFTING, so its recipes pass only if
     * their value is a CraftingRecipe that fits in 3x3; anything else gets an error tooltip.
     */
    static void register(
        final IRecipeTransferRegistration registration,
        final RecipeType<RecipeHolder<CompressionRecipe>> compressionType
    ) {
        final MenuType<DysonPatternEncodingMenu> menuType = AE2Integration.DYSON_PATTERN_ENCODING_MENU.get();
        final IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
        registration.addRecipeTransferHandler(
            new DysonPatternJeiTransfer<>(RecipeTypes.CRAFTING, menuType, helper, InputKind.CRAFTING),
            RecipeTypes.CRAFTING
        );
        registration.addRecipeTransferHandler(
            new DysonPatternJeiTransfer<>(compressionType, menuType, helper, InputKind.CRAFTING),
            compressionType
        );
        registration.addRecipeTransferHandler(
            new DysonPatternJeiTransfer<>(RecipeTypes.SMELTING, menuType, helper, InputKind.SMELTING),
            RecipeTypes.SMELTING
        );
        registration.addRecipeTransferHandler(
            new DysonPatternJeiTransfer<>(RecipeTypes.BLASTING, menuType, helper, InputKind.BLASTING),
            RecipeTypes.BLASTING
        );
    }

    @Override
    public Class<? extends DysonPatternEncodingMenu> getContainerClass() { return DysonPatternEncodingMenu.class; }

    @Override
    public Optional<MenuType<DysonPatternEncodingMenu>> getMenuType() { return Optional.of(menuType); }

    @Override
    public RecipeType<R> getRecipeType() { return recipeType; }

    @Override
    public IRecipeTransferError transferRecipe(
        final DysonPatternEncodingMenu menu,
        final R recipe,
        final IRecipeSlotsView recipeSlots,
        final Player player,
        final boolean maxTransfer,
        final boolean doTransfer
    ) {
        // All four registered types carry RecipeHolder values, so any other recipe object is
        // answered with an error instead of a ClassCastException.
        if (!(recipe instanceof RecipeHolder<?> holder)) {
            return error("无法识别此配方，不能填入戴森样板终端。");
        }
        return switch (inputKind) {
            case CRAFTING -> transferCrafting(menu, holder, recipeSlots, doTransfer);
            case SMELTING -> transferCooking(menu, holder, recipeSlots, doTransfer, SmeltingRecipe.class);
            case BLASTING -> transferCooking(menu, holder, recipeSlots, doTransfer, BlastingRecipe.class);
        };
    }

    private IRecipeTransferError transferCrafting(
        final DysonPatternEncodingMenu menu,
        final RecipeHolder<?> holder,
        final IRecipeSlotsView recipeSlots,
        final boolean doTransfer
    ) {
        if (!(holder.value() instanceof CraftingRecipe craftingRecipe)) {
            return error("此配方不是可填入的工作台配方。");
        }
        // Recipes needing a grid larger than 3x3 are rejected before any slot mapping is
        // attempted.
        if (!craftingRecipe.canCraftInDimensions(3, 3)) {
            return error("此配方无法放入九格工作台。");
        }
        final Map<Integer, Ingredient> ingredientsByGridSlot;
        // The helper is given a holder typed as a crafting recipe to get the
        // GUI-slot-to-ingredient map. Any runtime failure there becomes a tooltip instead of
        // propagating into JEI.
        try {
            ingredientsByGridSlot = transferHelper.getGuiSlotIndexToIngredientMap(new RecipeHolder<>(holder.id(), craftingRecipe));
        } catch (RuntimeException exception) {
            return error("无法读取配方的工作台格位。");
        }
        final List<ItemStack> selectedInputs;
        try {
            selectedInputs = craftingInputs(recipeSlots, ingredientsByGridSlot);
        } catch (IllegalArgumentException exception) {
            return error(exception.getMessage());
        }
        // With doTransfer false JEI only probes availability, so validation still runs and its
        // error can be shown on the transfer button, but the menu is left untouched.
        if (doTransfer) {
            menu.selectRecipeForEncoding(holder.id(), selectedInputs);
        }
        return null;
    }

    /**
     * Returns a nine-element row-major list with ItemStack.EMPTY wherever the grid slot has no
     * ingredient. Otherwise each entry is a count-1 copy of the displayed stack. Problems are
     * thrown as IllegalArgumentException, whose message the caller shows as the tooltip.
     */
    static List<ItemStack> craftingInputs(final IRecipeSlotsView recipeSlots, final Map<Integer, Ingredient> ingredientsByGridSlot) {
        final List<IRecipeSlotView> inputSlots = new ArrayList<>(recipeSlots.getSlotViews(RecipeIngredientRole.INPUT));
        if (inputSlots.size() != 9 || ingredientsByGridSlot.isEmpty()) {
            throw new IllegalArgumentException("此工作台配方没有完整的九格选料布局。");
        }
        // Order drawable slots row by row and verify they form a strict 3x3 grid.
        if (inputSlots.stream().allMatch(IRecipeSlotDrawable.class::isInstance)) {
            inputSlots.sort(Comparator
                .comparingInt((IRecipeSlotView slot) -> ((IRecipeSlotDrawable) slot).getRect().getY())
                .thenComparingInt(slot -> ((IRecipeSlotDrawable) slot).getRect().getX()));
            // Each slot must share its X with the first-row slot of its column and its Y with the
            // first slot of its row. X must also rise strictly within a row and Y strictly between
            // rows. For gridSlot 5 this compares X with slots 2 and 4 and Y with slots 3 and 2.
            for (int gridSlot = 0; gridSlot < inputSlots.size(); gridSlot++) {
                final Rect2i area = ((IRecipeSlotDrawable) inputSlots.get(gridSlot)).getRect();
                final Rect2i column = ((IRecipeSlotDrawable) inputSlots.get(gridSlot % 3)).getRect();
                final Rect2i row = ((IRecipeSlotDrawable) inputSlots.get(gridSlot / 3 * 3)).getRect();
                if (area.getX() != column.getX() || area.getY() != row.getY() ||
                    gridSlot % 3 > 0 && area.getX() <= ((IRecipeSlotDrawable) inputSlots.get(gridSlot - 1)).getRect().getX() ||
                    gridSlot >= 3 && area.getY() <= ((IRecipeSlotDrawable) inputSlots.get(gridSlot - 3)).getRect().getY()) {
                    throw new IllegalArgumentException("此配方的显示布局不是三行三列，无法安全填入样板。");
                }
            }
        }
        // Map keys index into the sorted slot list, so any key outside 0..8 is rejected before
        // lookups begin.
        for (final Map.Entry<Integer, Ingredient> entry : ingredientsByGridSlot.entrySet()) {
            final int gridSlot = entry.getKey();
            if (gridSlot < 0 || gridSlot >= inputSlots.size()) {
                throw new IllegalArgumentException("此配方的工作台格位超出九格范围。");
            }
        }

        final List<ItemStack> selectedInputs = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int gridSlot = 0; gridSlot < inputSlots.size(); gridSlot++) {
            final ItemStack selected = inputSlots.get(gridSlot).getDisplayedItemStack().orElse(ItemStack.EMPTY);
            final Ingredient ingredient = ingredientsByGridSlot.get(gridSlot);
            // A grid position with no ingredient must show nothing; a shown item there means the
            // view and the recipe disagree.
            if (ingredient == null || ingredient.isEmpty()) {
                if (!selected.isEmpty()) {
                    throw new IllegalArgumentException("显示的选料与配方格位不一致，请重新打开配方。");
                }
            } else {
                // A required position must show a stack that the ingredient accepts. With several
                // candidates, the one JEI currently displays is the one encoded.
                if (selected.isEmpty() || !ingredient.test(selected)) {
                    throw new IllegalArgumentException("请先为工作台每个必需格位选择有效材料。");
                }
                // Only the item identity matters for the pattern, so the count is reduced to 1.
                selectedInputs.set(gridSlot, selected.copyWithCount(1));
            }
        }
        return selectedInputs;
    }

    private <T> IRecipeTransferError transferCooking(
        final DysonPatternEncodingMenu menu,
        final RecipeHolder<?> holder,
        final IRecipeSlotsView recipeSlots,
        final boolean doTransfer,
        final Class<T> recipeClass
    ) {
        // The recipe value must be of the given cooking class and have exactly one ingredient,
        // which the next step validates against.
        if (!recipeClass.isInstance(holder.value()) || holder.value().getIngredients().size() != 1) {
            return error("此配方不是单材料的烧炼或高炉配方。");
        }
        final List<ItemStack> selectedInputs;
        try {
            selectedInputs = cookingInputs(recipeSlots, holder.value().getIngredients().getFirst());
        } catch (IllegalArgumentException exception) {
            return error(exception.getMessage());
        }
        if (doTransfer) {
            menu.selectRecipeForEncoding(holder.id(), selectedInputs);
        }
        return null;
    }

    /**
     * Expects exactly one input slot and returns a one-element list holding a count-1 copy of the
     * displayed stack. An empty or non-matching selection throws, and the caller turns the message
     * into a tooltip.
     */
    static List<ItemStack> cookingInputs(final IRecipeSlotsView recipeSlots, final Ingredient ingredient) {
        final List<IRecipeSlotView> inputSlots = recipeSlots.getSlotViews(RecipeIngredientRole.INPUT);
        if (inputSlots.size() != 1) {
            throw new IllegalArgumentException("此配方没有唯一的材料格位。");
        }
        final ItemStack selected = inputSlots.getFirst().getDisplayedItemStack().orElse(ItemStack.EMPTY);
        if (selected.isEmpty() || !ingredient.test(selected)) {
            throw new IllegalArgumentException("请为材料格位选择有效物品。");
        }
        return List.of(selected.copyWithCount(1));
    }

    /**
     * Every failure in this handler goes through here, so each message becomes a user-facing
     * tooltip rather than an internal error.
     */
    private IRecipeTransferError error(final String message) {
        return transferHelper.createUserErrorWithTooltip(Component.literal(message));
    }
}
