/*
 * Server-side container for the provider gui. It lays out nine pattern slots, each limited to one
 * dedicated pattern, above nine storage slots that players cannot insert into. Each server tick,
 * the tile's blocking, lock and terminal-visibility settings, plus the current lock reason and
 * pending unlock stack, are copied into GuiSync fields before the base class sends changes. Button
 * clicks toggle or cycle those settings, or open AE2's priority gui with a return path back here.
 * Every interaction rechecks canOpen.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.config.LockCraftingMode;
import appeng.api.config.SecurityPermissions;
import appeng.api.config.Settings;
import appeng.api.config.YesNo;
import appeng.api.storage.data.IAEStack;
import appeng.api.util.IConfigManager;
import appeng.container.AEBaseContainer;
import appeng.container.PrimaryGui;
import appeng.container.guisync.GuiSync;
import appeng.container.implementations.ContainerPriority;
import appeng.container.slot.SlotNormal;
import appeng.container.slot.SlotRestrictedInput;
import appeng.core.sync.GuiBridge;
import appeng.helpers.DualityInterface;
import appeng.util.Platform;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The provider gui: the nine pattern slots with their storage slots, the blocking,
 * lock and terminal-visibility toggles, and a button to the priority screen.
 */
public final class DysonPatternProviderContainer extends AEBaseContainer {

    /**
     * Ids that the button handler switches on; the gui that sends the clicks must use the same
     * numbers.
     */
    public static final int SIDE_BUTTON_BLOCKING = 1;
    public static final int SIDE_BUTTON_LOCK = 2;
    public static final int SIDE_BUTTON_VISIBLE = 3;
    public static final int PRIORITY_BUTTON = 4;

    private final DysonPatternProviderTile tile;

    /**
     * Mirrored to the client through GuiSync; these defaults show until the first server update.
     */
    @GuiSync(1)
    public YesNo blockingMode = YesNo.NO;
    @GuiSync(2)
    public LockCraftingMode lockMode = LockCraftingMode.NONE;
    @GuiSync(3)
    public YesNo visibleInTerminal = YesNo.YES;
    @GuiSync(4)
    public LockCraftingMode lockedReason = LockCraftingMode.NONE;
    /**
     * An empty name and zero amount mean no unlock stack is pending.
     */
    @GuiSync(5)
    public String unlockItem = "";
    @GuiSync(6)
    public long unlockAmount = 0;

    DysonPatternProviderContainer(final InventoryPlayer inventory, final DysonPatternProviderTile tile) {
        super(inventory, tile);
        this.tile = tile;
        final DualityInterface duality = tile.getInterfaceDuality();

        // Slot i sits at x = 8 + 18i, with patterns at y 45 and storage at y 97; for example, i =
        // 3 gives x 62.
        for (int i = 0; i < DysonPatternProviderTile.PATTERN_SLOTS; i++) {
            final int slot = i;
            // Pattern slots hold a single dedicated pattern each; storage slots are read-only.
            this.func_75146_a(new SlotRestrictedInput(SlotRestrictedInput.PlacableItemType.ENCODED_PATTERN,
                duality.getPatterns(), i, 8 + i * 18, 45, inventory) {
                @Override
                public boolean func_75214_a(final ItemStack stack) {
                    // Both the provider's dedicated-only rule and AE2's encoded-pattern
                    // restriction must accept the stack.
                    return DysonPatternProviderTile.acceptsPattern(slot, stack) && super.func_75214_a(stack);
                }
            }.setStackLimit(1));
            this.func_75146_a(new SlotNormal(duality.getStorage(), i, 8 + i * 18, 97) {
                @Override
                public boolean func_75214_a(final ItemStack stack) {
                    // Players cannot place items into storage slots; only insertion is refused
                    // here.
                    return false;
                }
            });
        }
        // Player inventory starts at y 133, below the storage row.
        this.bindPlayerInventory(inventory, 0, 133);
    }

    @Override
    public boolean func_75145_c(final EntityPlayer player) {
        // The client uses only the base check. The server also requires reach and interface
        // permissions, with no particular side.
        return super.func_75145_c(player) && (player.field_70170_p.field_72995_K
            || DysonPatternProviderBlock.canOpen(this.tile, player, ForgeDirection.UNKNOWN));
    }

    @Override
    public void func_75142_b() {
        // Fields are refreshed only on the server, and before super, so changed values go out in
        // the same update.
        if (!this.tile.func_145831_w().field_72995_K) {
            this.verifyPermissions(SecurityPermissions.BUILD, false);
            final IConfigManager settings = this.tile.getConfigManager();
            this.blockingMode = (YesNo) settings.getSetting(Settings.BLOCK);
            this.lockMode = (LockCraftingMode) settings.getSetting(Settings.LOCK_CRAFTING_MODE);
            this.visibleInTerminal = (YesNo) settings.getSetting(Settings.INTERFACE_TERMINAL);

            final DualityInterface duality = this.tile.getInterfaceDuality();
            this.lockedReason = duality.getCraftingLockedReason();
            // The unlock stack is read only while the lock reason is LOCK_UNTIL_RESULT, and only
            // the first pending stack is shown; an empty or missing list yields "" and 0.
            final List<IAEStack<?>> pending = this.lockedReason == LockCraftingMode.LOCK_UNTIL_RESULT
                ? duality.getUnlockStacks() : null;
            final IAEStack<?> result = (pending == null || pending.isEmpty()) ? null : pending.get(0);
            this.unlockItem = result == null ? "" : result.getDisplayName();
            this.unlockAmount = result == null ? 0 : result.getStackSize();
        }
        super.func_75142_b();
    }

    @Override
    public boolean func_75140_a(final EntityPlayer player, final int button) {
        // Clicks are handled only on the server, and only from a player whose open container is
        // this one and who still passes canOpen.
        if (player.field_70170_p.field_72995_K || player.field_71070_bA != this || !this.func_75145_c(player)) {
            return false;
        }
        final IConfigManager settings = this.tile.getConfigManager();
        switch (button) {
            case SIDE_BUTTON_BLOCKING:
                settings.putSetting(Settings.BLOCK, toggle(settings.getSetting(Settings.BLOCK)));
                break;
            case SIDE_BUTTON_LOCK: {
                final LockCraftingMode current = (LockCraftingMode) settings.getSetting(Settings.LOCK_CRAFTING_MODE);
                final LockCraftingMode[] modes = LockCraftingMode.values();
                // Advances to the next lock mode by ordinal, and the last mode wraps back to the
                // first.
                settings.putSetting(Settings.LOCK_CRAFTING_MODE, modes[(current.ordinal() + 1) % modes.length]);
                break;
            }
            case SIDE_BUTTON_VISIBLE:
                settings.putSetting(Settings.INTERFACE_TERMINAL,
                    toggle(settings.getSetting(Settings.INTERFACE_TERMINAL)));
                break;
            case PRIORITY_BUTTON:
                // No setting changes, so this case returns before marking the tile. A PrimaryGui
                // is attached only when AE2 actually opened a priority container.
                Platform.openGUI(player, this.tile, ForgeDirection.UNKNOWN, GuiBridge.GUI_PRIORITY);
                if (player.field_71070_bA instanceof ContainerPriority) {
                    ((ContainerPriority) player.field_71070_bA)
                        .setPrimaryGui(this.createPrimaryGui());
                }
                return true;
            default:
                // Unknown button ids are refused without touching the tile.
                return false;
        }
        // The tile is marked changed and the synced fields are refreshed at once, so the client
        // sees the new setting without waiting a tick.
        this.tile.func_70296_d();
        this.func_75142_b();
        return true;
    }

    /**
     * Lets the priority gui return to this provider's gui.
     */
    public PrimaryGui createPrimaryGui() {
        // Uses the provider's block as the icon; opening rechecks canOpen, and when it fails,
        // nothing is opened.
        return new PrimaryGui(null, new ItemStack(this.tile.func_145838_q()),
            this.tile, ForgeDirection.UNKNOWN) {
            @Override
            public void open(final EntityPlayer player) {
                if (DysonPatternProviderBlock.canOpen(
                        DysonPatternProviderContainer.this.tile, player, ForgeDirection.UNKNOWN)) {
                    player.openGui(DysonAddon.instance, DysonPatternProviderBlock.GUI_ID,
                        DysonPatternProviderContainer.this.tile.func_145831_w(),
                        DysonPatternProviderContainer.this.tile.field_145851_c,
                        DysonPatternProviderContainer.this.tile.field_145848_d,
                        DysonPatternProviderContainer.this.tile.field_145849_e);
                }
            }
        };
    }

    private static YesNo toggle(final Enum<?> current) {
        // YES becomes NO, and any other value becomes YES.
        return current == YesNo.YES ? YesNo.NO : YesNo.YES;
    }
}
