/*
 * Backs the paged pattern screen of a Dyson pattern provider with one page of 27 pattern slots
 * above the player inventory. On the server the slots are views into the provider's
 * `menuInventory()`; on the client they read a local 27-slot container. The client sends search
 * queries and page choices through named client actions. The server re-filters or re-pages in
 * `show`, bumps `revision` and syncs. The client answers every new revision with "pageSeen", and
 * server-side clicks and quick-moves are refused until that answer arrives, so an action made
 * against an older page never touches the newly shown one.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.util.DimensionalBlockPos;
import appeng.menu.AEBaseMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.locator.MenuLocator;
import appeng.menu.locator.MenuLocators;
import appeng.util.Platform;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.NetworkHooks;

public final class DysonPatternProviderMenu extends AEBaseMenu {
    public static final int PAGE_SIZE = 27, CAPACITY = DysonPatternProviderBlockEntity.PATTERN_SLOTS;
    private static final int PAGE_COUNT = 1214;
    private final DysonPatternProviderBlockEntity provider;
    private final Container patterns;
    /**
     * Null means unfiltered; otherwise it holds the physical container indices of the matches, in
     * order, and logical slot n maps to element n.
     */
    private List<Integer> searchResults;
    /**
     * `acknowledged` is the last revision the client confirmed; both start at 0, so clicks work
     * before any paging. The -20 start lets the first search pass the 5-tick gap for any tick
     * value of -15 or more.
     */
    private int acknowledged, lastSearchTick = -20;
    @GuiSync(20) public int page;
    @GuiSync(21) public int pages = PAGE_COUNT;
    @GuiSync(22) public int revision;
    @GuiSync(23) public boolean filtered;
    @GuiSync(24) public int visibleSlots = PAGE_SIZE;

    private DysonPatternProviderMenu(int id, Inventory inventory, DysonPatternProviderBlockEntity provider) {
        super(AE2Integration.DYSON_PATTERN_PROVIDER_MENU.get(), id, inventory, provider);
        this.provider = provider;
        // On the server the container spans the provider's full capacity and is addressed through
        // `PatternSlot.physical`; the client mirror only needs one page.
        this.patterns = isClientSide() ? new SimpleContainer(PAGE_SIZE) : provider.menuInventory();
        // Pattern slots are added first, so slot-list indices 0..26 are pattern slots, as the
        // quick-move code relies on.
        for (int i = 0; i < PAGE_SIZE; i++) m_38897_(new PatternSlot(patterns, i, 8 + i % 9 * 18, 38 + i / 9 * 18));
        for (int i = 0; i < 36; i++) {
            // Indices rotate by 9 so inventory slots 9..35 fill the three upper rows: i=0 gives
            // slot 9 at y=105, i=26 gives slot 35 at y=141, and i=27..35 give slots 0..8 on the
            // bottom row at y=163.
            int slot = (i + 9) % 36, y = i < 27 ? 105 + i / 9 * 18 : 163;
            m_38897_(new Slot(inventory, slot, 8 + i % 9 * 18, y));
        }
        registerClientAction("search", String.class, this::search);
        registerClientAction("page", Integer.class, this::changePage);
        registerClientAction("pageSeen", Integer.class, this::acknowledge);
    }

    static MenuType<DysonPatternProviderMenu> createMenuType() {
        return IForgeMenuType.create((id, inventory, buffer) -> {
            MenuLocator locator = MenuLocators.readFromPacket(buffer);
            var provider = locator.locate(inventory.f_35978_, DysonPatternProviderBlockEntity.class);
            if (provider == null) throw new IllegalStateException("Dyson pattern provider was not found");
            var result = new DysonPatternProviderMenu(id, inventory, provider);
            result.setLocator(locator);
            return result;
        });
    }

    static void open(ServerPlayer player, DysonPatternProviderBlockEntity provider, Component title) {
        var locator = MenuLocators.forBlockEntity(provider);
        NetworkHooks.openScreen(player, new SimpleMenuProvider((id, inventory, ignored) -> {
            var result = new DysonPatternProviderMenu(id, inventory, provider);
            result.setLocator(locator);
            return result;
        }, title), buffer -> MenuLocators.writeToPacket(buffer, locator));
    }

    public void sendSearch(String value) { sendClientAction("search", value); }
    public void sendPage(int value) { sendClientAction("page", value); }

    @Override
    public void onServerDataSync() {
        super.onServerDataSync();
        // Runs only on the client, once per new revision, and confirms to the server which page
        // layout is now displayed.
        if (isClientSide() && acknowledged != revision) {
            acknowledged = revision;
            sendClientAction("pageSeen", revision);
        }
    }

    private boolean active() {
        Player player = getPlayer();
        // Requires a server player whose `f_36096_` is this very menu and which still passes
        // `m_6875_`, so actions from a closed or replaced menu are dropped.
        return player instanceof ServerPlayer && player.f_36096_ == this && m_6875_(player);
    }

    private void acknowledge(int value) {
        // A stale acknowledgement, one for a revision that a later `show` has already replaced, is
        // ignored and leaves clicks blocked.
        if (active() && value == revision) acknowledged = value;
    }

    private int slotCount() { return searchResults == null ? CAPACITY : searchResults.size(); }

    private void search(String query) {
        // Ignored unless active, the `m_142621_` stack passes `m_41619_`, and the query is
        // non-null and at most 64 chars.
        if (!active() || !m_142621_().m_41619_() || query == null || query.length() > 64) return;
        int tick = getPlayer().f_19797_;
        // Throttles searches to one per 5 ticks of the player's `f_19797_` counter.
        if (tick - lastSearchTick < 5) return;
        lastSearchTick = tick;
        String trimmed = query.strip().toLowerCase(Locale.ROOT);
        // A blank query such as "  " clears the filter. "  Foo " is searched as "foo". The result
        // list is copied, so later index changes do not shift the visible mapping.
        searchResults = trimmed.isEmpty() ? null : List.copyOf(provider.patternIndex().search(trimmed));
        filtered = searchResults != null;
        // Ceiling division with at least one page: 40 matches give (40+26)/27 = 2 pages, and 0
        // matches still give 1 page.
        pages = Math.max(1, (slotCount() + PAGE_SIZE - 1) / PAGE_SIZE);
        show(0);
    }

    static boolean matches(ItemStack stack, String query) {
        return patternSearch(query).test(stack);
    }

    static Predicate<ItemStack> patternSearch(String query) {
        // Strips one leading "lv", "lv." or "等级" prefix, plus any following whitespace, before the
        // level check. Only that check uses the stripped text.
        String value = query.replaceFirst("^(lv\\.?\\s*|等级\\s*)", "");
        // bare integer shortcut targets the compressed-item grade
        if (value.matches("[0-9]+"))
            return stack -> stack.m_41720_() instanceof CompressedItem
                    && CompressedItem.getLevel(stack).toString().equals(value);
        // The text branch uses the original query, so "lvfoo" is matched as "lvfoo". It looks for
        // the text in the registry id or the lower-cased display name, and empty stacks never
        // match.
        return query.isBlank() ? stack -> true
                : stack -> !stack.m_41619_() && (BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString().contains(query)
                        || stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(query));
    }

    private void changePage(int value) {
        // Accepts only an in-range page different from the current one, which means a repeated
        // request does not bump the revision.
        if (active() && m_142621_().m_41619_() && value >= 0 && value < pages && value != page) show(value);
    }

    private void show(int value) {
        page = value;
        // Counts the real slots on this page. With 40 matches, page 1 shows min(27, 40-27) = 13
        // slots, and the rest are hidden.
        visibleSlots = Math.max(0, Math.min(PAGE_SIZE, slotCount() - page * PAGE_SIZE));
        // The new revision makes the client acknowledge again; until it does, clicks are refused.
        revision++;
        m_182423_();
        m_38946_();
    }

    @Override
    public boolean m_6875_(Player player) {
        // The client side only needs `isValidMenu()`. The server side also requires the provider
        // not `m_58901_`, in the player's level, still the block entity at its position, accepted
        // by the container's `m_6542_`, and covered by AE2 permissions.
        return isValidMenu() && (isClientSide() || !provider.m_58901_()
                && provider.m_58904_() == player.m_9236_() && provider.m_58904_().m_7702_(provider.m_58899_()) == provider
                && patterns.m_6542_(player) && Platform.hasPermissions(new DimensionalBlockPos(provider), player));
    }

    @Override
    public void m_150399_(int slotId, int clickData, ClickType clickType, Player player) {
        // Drops server-side clicks until the client has confirmed the current page revision.
        if (!isClientSide() && (!active() || acknowledged != revision)) return;
        super.m_150399_(slotId, clickData, clickType, player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size() || !isClientSide() && (!active() || acknowledged != revision))
            return ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_(), moved = stack.m_41777_();
        // Pattern slots (index < 27) merge into the player range [27, size); player slots merge
        // into the pattern slots [0, 27). A failed merge leaves the source untouched.
        boolean ok = index < PAGE_SIZE ? m_38903_(moved, PAGE_SIZE, f_38839_.size(), true)
                : m_38903_(moved, 0, PAGE_SIZE, false);
        if (!ok) return ItemStack.f_41583_;
        // Writes back what the merge left over in the copy; the original stack is then returned.
        slot.m_5852_(moved);
        return stack;
    }

    private final class PatternSlot extends Slot {
        private final int index;
        private PatternSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
            this.index = index;
        }
        /**
         * Maps the on-screen slot to a container index on the server: page 2, index 5 gives
         * logical 59, which is used directly or via `searchResults.get(59)`. Logical indices past
         * the slot count give -1, and getters then return empty while writes are ignored.
         */
        private int physical() {
            if (isClientSide()) return index;
            int logical = page * PAGE_SIZE + index;
            if (logical >= slotCount()) return -1;
            return searchResults == null ? logical : searchResults.get(logical);
        }
        @Override public boolean m_6659_() { return index < visibleSlots; }
        @Override public int m_6641_() { return 1; }
        @Override public boolean m_8010_(Player player) { return m_6659_(); }
        /**
         * Inserting is blocked while a search filter is active, so new patterns are only placed in
         * the unfiltered layout. Only `DysonPatternItem` stacks are accepted.
         */
        @Override public boolean m_5857_(ItemStack stack) { return m_6659_() && !filtered && stack.m_41720_() instanceof DysonPatternItem; }
        @Override public ItemStack m_7993_() { int i = physical(); return i < 0 ? ItemStack.f_41583_ : patterns.m_8020_(i); }
        @Override public void m_5852_(ItemStack stack) { int i = physical(); if (i >= 0) patterns.m_6836_(i, stack); }
        @Override public ItemStack m_6201_(int amount) { int i = physical(); return i < 0 ? ItemStack.f_41583_ : patterns.m_7407_(i, amount); }
    }
}
