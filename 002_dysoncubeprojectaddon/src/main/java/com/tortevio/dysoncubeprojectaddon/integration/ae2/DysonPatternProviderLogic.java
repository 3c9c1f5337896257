/*
 * A pattern provider that accepts only the addon's dedicated patterns and builds its pattern list
 * with DysonPatternCodec. Live providers are registered in a weak set, and refreshRecipes clears
 * the codec caches and re-decodes the patterns of each provider on the given server.
 * getAvailablePatterns and pushPattern decode the pattern slots again on each call, so they only
 * publish or run patterns that still decode to an equal pattern with equal outputs. importSettings
 * applies an exported pattern set from a settings component, and non-creative players pay one
 * blank pattern per newly written slot.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.ids.AEComponents;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import com.tortevio.dysoncubeprojectaddon.mixin.ae2.DysonPatternProviderAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DysonPatternProviderLogic extends PatternProviderLogic {
    // Weakly tracks live providers so recipe reloads can refresh their patterns.
    private static final Set<DysonPatternProviderLogic> PROVIDERS =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Used to reach the level for decoding and to request a crafting update on the grid.
     */
    private final PatternProviderLogicHost owner;
    private final IManagedGridNode node;

    public DysonPatternProviderLogic(IManagedGridNode node, PatternProviderLogicHost host) {
        super(node, host);
        this.node = node;
        this.owner = host;
        ((AppEngInternalInventory) getPatternInv()).setFilter(new IAEItemFilter() {
            @Override
            public boolean allowInsert(InternalInventory inventory, int slot, ItemStack stack) {
                return DysonPatternCodec.isDedicated(stack);
            }
        });
        // The WeakHashMap-backed set is not thread-safe, so adds and the copy in refreshRecipes
        // share this lock.
        synchronized (PROVIDERS) {
            PROVIDERS.add(this);
        }
    }

    /**
     * Rebuilds the base class's pattern list and input key set through the mixin accessor, then
     * asks the grid to reread the provider's patterns.
     */
    public void updatePatterns() {
        var accessor = (DysonPatternProviderAccessor) this;
        List<IPatternDetails> rawPatterns = accessor.dcpAddon$getPatterns();
        Set<AEKey> patternInputs = accessor.dcpAddon$getPatternInputs();

        // Both collections are cleared first so that emptied or changed slots leave no stale
        // entries.
        rawPatterns.clear();
        patternInputs.clear();

        for (ItemStack stack : getPatternInv()) {
            var details = DysonPatternCodec.decode(stack, this.owner.getBlockEntity().getLevel());
            // A slot that is empty or no longer decodes is skipped, so it drops out of the
            // published list.
            if (details == null) {
                continue;
            }
            rawPatterns.add(details);

            for (var input : details.getInputs()) {
                for (GenericStack possibleInput : input.getPossibleInputs()) {
                    // Each possible input is stored with dropSecondary applied, covering every
                    // substitute a pattern accepts.
                    patternInputs.add(possibleInput.what().dropSecondary());
                }
            }
        }

        ICraftingProvider.requestUpdate(this.node);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        List<IPatternDetails> published = super.getAvailablePatterns();
        // An empty published list returns at once without decoding any slot.
        if (published.isEmpty()) return List.of();
        List<IPatternDetails> current = new ArrayList<>();
        for (ItemStack stack : getPatternInv()) {
            IPatternDetails decoded = DysonPatternCodec.decode(
                stack, owner.getBlockEntity().getLevel());
            if (decoded != null) current.add(decoded);
        }
        // A published pattern is kept only if some slot currently decodes to an equal pattern with
        // equal outputs, so a pattern whose recipe now gives a different result is hidden until
        // updatePatterns runs.
        return published.stream()
            .filter(pattern -> current.stream().anyMatch(active ->
                active.equals(pattern) && active.getOutputs().equals(pattern.getOutputs())))
            .toList();
    }

    /**
     * Applies the same equality and output test to one pattern; null is never current.
     */
    boolean isCurrent(IPatternDetails pattern) {
        if (pattern == null) return false;
        for (ItemStack stack : getPatternInv()) {
            IPatternDetails current = DysonPatternCodec.decode(
                stack, owner.getBlockEntity().getLevel());
            if (current != null && current.equals(pattern)
                    && current.getOutputs().equals(pattern.getOutputs())) return true;
        }
        return false;
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputs) {
        // A stale pattern is refused before the base logic handles the inputs.
        return isCurrent(patternDetails) && super.pushPattern(patternDetails, inputs);
    }

    /**
     * Runs only on the server, for a non-null player, and only when the settings hold exported
     * patterns.
     */
    public void importSettings(DataComponentMap settings, Player player) {
        if (player == null || player.level().isClientSide()
                || !settings.has(AEComponents.EXPORTED_PATTERNS)) {
            return;
        }

        var exportedPatterns = settings.getOrDefault(
            AEComponents.EXPORTED_PATTERNS,
            ItemContainerContents.EMPTY
        );
        AppEngInternalInventory incoming =
            new AppEngInternalInventory(getPatternInv().size());
        incoming.fromItemContainerContents(exportedPatterns);

        List<ItemStack> targetPatterns = new ArrayList<>();
        for (int i = 0; i < incoming.size(); i++) {
            ItemStack incomingStack = incoming.getStackInSlot(i);
            // Builds one target per slot: EMPTY clears the slot, null (a stack that does not
            // decode) leaves the slot as it is, and anything else becomes a copy of count one.
            targetPatterns.add(incomingStack.isEmpty()
                ? ItemStack.EMPTY
                : DysonPatternCodec.decode(
                    incomingStack, owner.getBlockEntity().getLevel()) == null
                    ? null : incomingStack.copyWithCount(1));
        }

        boolean missingBlankPattern = false;
        for (int i = 0; i < targetPatterns.size(); i++) {
            ItemStack targetPattern = targetPatterns.get(i);
            if (targetPattern == null) continue;
            // A slot that already holds an identical pattern is skipped, so no blank is spent on
            // it.
            if (ItemStack.matches(targetPattern, this.getPatternInv().getStackInSlot(i))) continue;

            // Clearing a slot costs nothing, and neither does any write in creative mode; the
            // replaced pattern goes back to the player.
            if (targetPattern.isEmpty() || player.getAbilities().instabuild) {
                ItemStack oldPattern = this.getPatternInv().getStackInSlot(i).copy();
                this.getPatternInv().setItemDirect(i, targetPattern);
                if (!oldPattern.isEmpty()) {
                    player.getInventory().placeItemBackInInventory(oldPattern);
                }
                continue;
            }

            // Otherwise each new pattern costs one blank pattern from the player's inventory;
            // without one the slot is left as it is and a single message is sent after the loop.
            int blankPatternSlot = player.getInventory()
                .findSlotMatchingItem(AEItems.BLANK_PATTERN.stack());
            if (blankPatternSlot < 0) {
                missingBlankPattern = true;
                continue;
            }

            player.getInventory().removeItem(blankPatternSlot, 1);
            ItemStack oldPattern = this.getPatternInv().getStackInSlot(i).copy();
            this.getPatternInv().setItemDirect(i, targetPattern);
            if (!oldPattern.isEmpty()) {
                player.getInventory().placeItemBackInInventory(oldPattern);
            }
        }

        // The pattern list is rebuilt before saving, so the grid sees the imported slots.
        updatePatterns();
        saveChanges();
        if (missingBlankPattern) {
            player.sendSystemMessage(Component.translatable(
                "gui.dysoncubeproject_addon.dyson_pattern.missing_blank"));
        }
    }

    /**
     * Caches are cleared before any decode so that providers decode against the reloaded recipes.
     * The set is copied under the lock and then iterated outside it. Providers that are removed,
     * that have no level, that are on the client or that belong to another server are skipped.
     */
    public static void refreshRecipes(MinecraftServer server) {
        DysonPatternCodec.invalidateCaches();
        List<DysonPatternProviderLogic> providers;
        synchronized (PROVIDERS) { providers = List.copyOf(PROVIDERS); }
        for (DysonPatternProviderLogic provider : providers) {
            BlockEntity host = provider.owner.getBlockEntity();
            if (!host.isRemoved() && host.getLevel() != null
                    && !host.getLevel().isClientSide()
                    && host.getLevel().getServer() == server) provider.updatePatterns();
        }
    }

    /**
     * Only clears the codec caches; providers keep their current pattern lists until
     * updatePatterns runs for them.
     */
    public static void onRecipeReload() { DysonPatternCodec.invalidateCaches(); }
}
