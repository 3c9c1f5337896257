/*
 * Turns the terminal's grid into a dedicated pattern and writes it into the terminal's pattern
 * inventory. encode reads the crafting input slots and requires every filled slot to hold exactly
 * one item. It then builds either a crafting pattern from the whole grid or a cooking pattern from
 * one input and one output, using DysonPatternCodec. The result is decoded once as a check and
 * handed to commit, which places it in output slot 1; registered listeners are then notified.
 * Every failure goes through reject, which sends the player a translated chat message.
 * validateRecipeFill is a separate static check that a nine-slot grid yields a given output for a
 * recipe kind, and TerminalItem is the item that places this part.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.energy.IEnergySource;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.api.parts.IPatternTerminal;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.StorageName;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.parts.reporting.PartPatternTerminal;
import appeng.tile.inventory.IAEStackInventory;

import com.tortevio.dysoncubeprojectaddon.processing.OreProcessingRecipeResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.FurnaceRecipes;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.world.World;

/**
 * The dedicated terminal part: a pattern terminal whose encoding produces the
 * dedicated pattern item type.
 */
public final class DysonPatternEncodingTerminal extends PartPatternTerminal {

    /**
     * Pattern item type handed to the codec on every encode, so patterns from this terminal are
     * always of this type; TerminalItem supplies it.
     */
    private final DysonPatternItem patternItem;

    /**
     * Created only through TerminalItem.createPartFromItemStack, which passes its own pattern
     * item.
     */
    DysonPatternEncodingTerminal(ItemStack itemStack, DysonPatternItem patternItem) {
        super(itemStack);
        this.patternItem = patternItem;
    }

    @Override
    public ItemStack getPrimaryGuiIcon() {
        return DysonPatternCodec.one(this.getItemStack());
    }

    /**
     * Checks that the ingredient grid, each slot holding at most one item, produces exactly
     * the displayed output for the given recipe kind. Returns a copy of the expected output,
     * or null.
     */
    static ItemStack validateRecipeFill(final DysonPatternEncodingContainer.RecipeKind kind, final ItemStack[] inputs,
                                        final ItemStack output, final World world) {
        // Rejects a missing kind, a grid that is not exactly nine slots, or an output whose size
        // lies outside 1..127; for example, an output of 128 returns null.
        if (kind == null || inputs.length != 9 || output == null || output.field_77994_a <= 0
            || output.field_77994_a > Byte.MAX_VALUE) {
            return null;
        }
        // Every filled slot must hold exactly one item, so a slot holding two coal makes the whole
        // fill invalid.
        for (final ItemStack input : inputs) {
            if (input != null && input.field_77994_a != 1) {
                return null;
            }
        }
        final ItemStack expected;
        // Any kind other than CRAFTING is a machine recipe: BLASTING uses the ore-processing
        // resolver, and every other kind uses the vanilla furnace lookup.
        if (kind != DysonPatternEncodingContainer.RecipeKind.CRAFTING) {
            // Machine recipes take a single input in the first slot.
            if (inputs[0] == null) {
                return null;
            }
            // Slots 1 to 8 must be empty, so an item in slot 4 rejects the fill even when slot 0
            // is filled.
            for (int i = 1; i < inputs.length; i++) {
                if (inputs[i] != null) {
                    return null;
                }
            }
            expected = kind == DysonPatternEncodingContainer.RecipeKind.BLASTING
                ? OreProcessingRecipeResolver.blastingResult(inputs[0])
                : FurnaceRecipes.func_77602_a().func_151395_a(inputs[0]);
        } else {
            // Compression recipes are not encoded as plain crafting patterns.
            final InventoryCrafting crafting = DysonPatternCodec.grid(inputs);
            // Looks up the grid's recipe for this world; a missing recipe or a compression recipe
            // both give null.
            final IRecipe recipe = DysonPatternCodec.findRecipe(crafting, world);
            if (recipe == null || recipe instanceof DysonCompressionPatternRecipe) {
                return null;
            }
            // The output is computed from this exact grid rather than taken from the recipe's
            // nominal output.
            expected = recipe.func_77572_b(crafting);
        }
        // Returns a copy so a caller that edits the stack cannot change the furnace or recipe
        // result it was compared against.
        return DysonPatternCodec.sameStack(expected, output) ? expected.func_77946_l() : null;
    }

    /**
     * Encodes the terminal's grid into a dedicated pattern and writes it to the output
     * slot via {@link #commit}.
     */
    @Override
    public boolean encode(final IEnergySource energy, final IMEMonitor<IAEItemStack> monitor,
                          final BaseActionSource src, final String playerName, final World world) {
        // Encoding runs only on the server; on the client, or with no world, it returns false and
        // sends no message.
        if (world == null || world.field_72995_K) {
            return false;
        }
        final IAEStackInventory craftingSlots = this.getAEInventoryByName(StorageName.CRAFTING_INPUT);
        final IAEStackInventory outputSlots = this.getAEInventoryByName(StorageName.CRAFTING_OUTPUT);

        // Sized from the crafting inventory, and empty slots stay null so the codec sees the
        // grid's real layout.
        final ItemStack[] inputs = new ItemStack[craftingSlots.getSizeInventory()];
        for (int i = 0; i < inputs.length; i++) {
            final IAEStack<?> stack = craftingSlots.getAEStackInSlot(i);
            if (stack == null) {
                continue;
            } else if (!(stack instanceof IAEItemStack) || stack.getStackSize() != 1L) {
                return reject(world, playerName, "invalid_recipe");
            }
            inputs[i] = ((IAEItemStack) stack).getItemStack();
        }

        final ItemStack result;
        if (this.isCraftingRecipe()) {
            result = DysonPatternCodec.encodeCrafting(this.patternItem, inputs, this.isSubstitution(), world);
        } else {
            // Either value is null when the grid or the output slots do not hold exactly one
            // stack; a null result from encodeCooking is rejected just below.
            final ItemStack input = singleInput(inputs);
            final ItemStack output = singleOutput(outputSlots);
            result = DysonPatternCodec.encodeCooking(this.patternItem, input, output);
        }
        // The round-trip decode confirms the encoded stack reads back as a pattern before any
        // inventory is changed.
        if (result == null || DysonPatternCodec.decode(result, world) == null) {
            return reject(world, playerName, "invalid_recipe");
        }
        // The predicates identify AE2 blank patterns and AE2 encoded patterns; a false result
        // means no blank was available or the output slot holds something that may not be
        // overwritten.
        if (!commit(this.getInventoryByName("pattern"), result, world,
            AEApi.instance().definitions().materials().blankPattern()::isSameAs,
            AEApi.instance().definitions().items().encodedPattern()::isSameAs)) {
            return reject(world, playerName, "encoding_blocked");
        }
        // Notification iterates over a snapshot, so listeners that change the registered set
        // during onEncoded do not disturb the loop.
        final List<IPatternTerminal.PatternEncodeListener> listeners = new ArrayList<>();
        for (final IPatternTerminal.PatternEncodeListener listener : this.getPatternEncodeListeners()) {
            listeners.add(listener);
        }
        for (final IPatternTerminal.PatternEncodeListener listener : listeners) {
            listener.onEncoded(this, result);
        }
        // True is returned only after the pattern has been written and every listener has been
        // called.
        return true;
    }

    /**
     * Writes the encoded pattern into output slot 1: an empty slot consumes one blank
     * from slot 0, while an existing blank or valid encoded pattern is overwritten;
     * anything else blocks the write. Stack sizes other than one are rejected before
     * anything is touched.
     */
    static boolean commit(final IInventory slots, final ItemStack result, final World world,
                          final Predicate<ItemStack> isBlankPattern,
                          final Predicate<ItemStack> isVanillaPattern) {
        // Only a single dedicated pattern may be committed; a compression pattern or a stack of
        // two returns false.
        if (!DysonPatternItem.isDedicated(result) || result.field_77994_a != 1) {
            return false;
        }
        // Only patterns that are craftable or verify as cooking patterns are committed.
        final ICraftingPatternDetails decoded = DysonPatternCodec.decode(result, world);
        if (decoded == null
            || !(decoded.isCraftable() || DysonCookingPattern.verify(decoded, world) != null)) {
            return false;
        }
        // When slot 1 is occupied, it must hold exactly one blank, or one dedicated or AE2 encoded
        // pattern that still decodes. That pattern is replaced, and no blank is consumed.
        final ItemStack existing = slots.func_70301_a(1);
        if (existing != null) {
            if (existing.field_77994_a != 1) {
                return false;
            }
            if (!isBlankPattern.test(existing)) {
                if (!DysonPatternItem.isDedicated(existing) && !isVanillaPattern.test(existing)) {
                    return false;
                }
                if (!IPatternTerminal.isEncodedPattern(existing)
                    || ((ICraftingPatternItem) existing.func_77973_b()).getPatternForItem(existing, world) == null) {
                    return false;
                }
            }
        } else {
            // When slot 1 is empty, one blank is taken from slot 0; for example, 16 blanks become
            // 15. With no blank there, the write is blocked.
            final ItemStack blank = slots.func_70301_a(0);
            if (blank == null || blank.field_77994_a <= 0 || !isBlankPattern.test(blank)) {
                return false;
            }
            slots.func_70298_a(0, 1);
        }
        // A copy goes into the slot, so the caller's result stack, which listeners also receive,
        // stays separate.
        slots.func_70299_a(1, result.func_77946_l());
        return true;
    }

    /**
     * Returns the single filled stack: an empty grid gives null, and two filled slots also give
     * null.
     */
    private static ItemStack singleInput(final ItemStack[] inputs) {
        ItemStack result = null;
        for (final ItemStack input : inputs) {
            if (input != null) {
                if (result != null) {
                    return null;
                }
                result = input;
            }
        }
        return result;
    }

    /**
     * Accepts exactly one item stack sized 1..127; a second stack, a non-item stack, or an
     * out-of-range size gives null.
     */
    private static ItemStack singleOutput(final IAEStackInventory outputSlots) {
        ItemStack result = null;
        for (int i = 0; i < outputSlots.getSizeInventory(); i++) {
            final IAEStack<?> stack = outputSlots.getAEStackInSlot(i);
            if (stack == null) {
                continue;
            }
            if (result != null || !(stack instanceof IAEItemStack) || stack.getStackSize() <= 0
                || stack.getStackSize() > Byte.MAX_VALUE) {
                return null;
            }
            result = ((IAEItemStack) stack).getItemStack();
        }
        return result;
    }

    /**
     * Looks the player up by name in this world and sends the key
     * gui.dysoncubeproject_addon.dyson_pattern plus the reason; it always returns false so callers
     * can return its result directly.
     */
    private static boolean reject(final World world, final String playerName, final String reason) {
        final EntityPlayer player = playerName == null ? null : world.func_72924_a(playerName);
        if (player != null) {
            player.func_145747_a(new ChatComponentTranslation(
                "gui.dysoncubeproject_addon.dyson_pattern." + reason));
        }
        return false;
    }

    /**
     * Item form of the terminal; every part it creates shares the same pattern item.
     */
    static final class TerminalItem extends Item implements IPartItem {

        private final DysonPatternItem patternItem;

        TerminalItem(final DysonPatternItem patternItem) {
            this.patternItem = patternItem;
            this.func_77655_b("dysoncubeproject_addon.dyson_pattern_encoding_terminal");
            // Uses AE2's pattern terminal texture.
            this.func_111206_d("appliedenergistics2:ItemPart.PatternTerminal");
            this.func_77637_a(CreativeTabs.field_78028_d);
        }

        @Override
        public IPart createPartFromItemStack(final ItemStack itemStack) {
            return new DysonPatternEncodingTerminal(itemStack, this.patternItem);
        }

        @Override
        public boolean func_77648_a(final ItemStack itemStack, final EntityPlayer player, final World w,
                                    final int x, final int y, final int z, final int side,
                                    final float xOffset, final float yOffset, final float zOffset) {
            // Placement is delegated to AE2's part helper, which attaches the part at the clicked
            // block side.
            return AEApi.instance().partHelper().placeBus(itemStack, x, y, z, side, player, w);
        }

    }
}
