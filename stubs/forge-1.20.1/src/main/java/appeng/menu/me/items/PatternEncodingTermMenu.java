// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.me.items;

import java.util.Optional;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.AECraftingPattern;
import appeng.crafting.pattern.EncodedPatternItem;
import appeng.helpers.IPatternTerminalMenuHost;
import appeng.menu.AutoCraftingMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.locator.MenuLocator;
import appeng.menu.locator.MenuLocators;
import appeng.menu.me.common.MEStorageMenu;
import appeng.menu.slot.RestrictedInputSlot;
import appeng.parts.encoding.EncodingMode;
import appeng.parts.encoding.PatternEncodingLogic;
import appeng.util.ConfigInventory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.extensions.IForgeMenuType;

/**
 * The pattern encoding terminal's menu: the blank and encoded pattern slots, the player's
 * inventory, and the "encode" and "setMode" actions.
 */
public class PatternEncodingTermMenu extends MEStorageMenu {
    public static final MenuType<PatternEncodingTermMenu> TYPE = IForgeMenuType.create((id, inventory, buffer) -> {
        MenuLocator locator = MenuLocators.readFromPacket(buffer);
        IPatternTerminalMenuHost host = locator.locate(inventory.f_35978_, IPatternTerminalMenuHost.class);
        if (host == null) throw new IllegalStateException("Pattern encoding terminal was not found");
        PatternEncodingTermMenu menu = new PatternEncodingTermMenu(PatternEncodingTermMenu.TYPE, id, inventory, host, true);
        menu.setLocator(locator);
        return menu;
    });

    private final PatternEncodingLogic encodingLogic;

    @GuiSync(97)
    public EncodingMode mode = EncodingMode.CRAFTING;
    @GuiSync(96)
    public boolean substitute;
    @GuiSync(95)
    public boolean substituteFluids = true;

    public PatternEncodingTermMenu(MenuType<?> menuType, int id, Inventory playerInventory, IPatternTerminalMenuHost host,
            boolean bindInventory) {
        super(menuType, id, playerInventory, host);
        this.encodingLogic = host.getLogic();
        // Only the blank and encoded pattern slots are added. AE2's menu also has slots for the
        // crafting grid and the processing inputs and outputs, and this stub adds none of those.
        m_38897_(new RestrictedInputSlot(RestrictedInputSlot.PlacableItemType.BLANK_PATTERN,
                encodingLogic.getBlankPatternInv(), 0));
        m_38897_(new RestrictedInputSlot(RestrictedInputSlot.PlacableItemType.ENCODED_PATTERN,
                encodingLogic.getEncodedPatternInv(), 0));
        if (bindInventory) {
            for (int i = 0; i < 36; i++) {
                // Slots get fixed coordinates here, whereas AE2 positions menu slots from the
                // screen style by their semantics.
                m_38897_(new Slot(playerInventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18));
            }
        }
        // Only these two actions are registered. AE2's menu also has actions such as clearing the
        // grid and toggling substitution, so those settings cannot be changed through this menu.
        registerClientAction("encode", this::encode);
        registerClientAction("setMode", EncodingMode.class, this::setMode);
    }

    public EncodingMode getMode() {
        return mode;
    }

    public void setMode(EncodingMode mode) {
        if (isClientSide()) {
            sendClientAction("setMode", mode);
        } else {
            encodingLogic.setMode(mode);
        }
    }

    @Override
    public void m_38946_() {
        if (isServerSide()) {
            mode = encodingLogic.getMode();
            substitute = encodingLogic.isSubstitution();
            substituteFluids = encodingLogic.isFluidSubstitution();
        }
        super.m_38946_();
    }

    /**
     * Encodes the grid into a pattern in the encoded pattern slot, using up a blank pattern when
     * that slot is empty (an encoded pattern there is overwritten).
     */
    public void encode() {
        if (isClientSide()) {
            sendClientAction("encode");
            return;
        }
        ItemStack encoded = switch (encodingLogic.getMode()) {
            case CRAFTING -> encodeCraftingPattern();
            case PROCESSING -> encodeProcessingPattern();
            // Any other mode encodes nothing here, whereas AE2 also encodes smithing-table and
            // stonecutting patterns.
            default -> ItemStack.f_41583_;
        };
        if (encoded.m_41619_()) return;
        InternalInventory output = encodingLogic.getEncodedPatternInv();
        ItemStack current = output.getStackInSlot(0);
        if (current.m_41619_()) {
            InternalInventory blank = encodingLogic.getBlankPatternInv();
            if (!AEItems.BLANK_PATTERN.is(blank.getStackInSlot(0))) return;
            blank.extractItem(0, 1, false);
        } else if (!(current.m_41720_() instanceof EncodedPatternItem)) {
            return;
        }
        output.setItemDirect(0, encoded);
    }

    private ItemStack encodeCraftingPattern() {
        Level level = getPlayer().m_9236_();
        ConfigInventory inputs = encodingLogic.getEncodedInputInv();
        TransientCraftingContainer grid = new TransientCraftingContainer(new AutoCraftingMenu(), 3, 3);
        ListTag in = new ListTag();
        for (int slot = 0; slot < AECraftingPattern.CRAFTING_GRID_SLOTS; slot++) {
            GenericStack stack = inputs.getStack(slot);
            ItemStack item = ItemStack.f_41583_;
            if (stack != null) {
                if (!(stack.what() instanceof AEItemKey key)) return ItemStack.f_41583_;
                item = key.toStack(1);
            }
            grid.m_6836_(slot, item.m_41777_());
            in.add(item.m_41739_(new CompoundTag()));
        }
        Optional<CraftingRecipe> recipe = level.m_7465_().m_44015_(RecipeType.f_44107_, grid, level);
        if (recipe.isEmpty()) return ItemStack.f_41583_;
        ItemStack result = recipe.get().m_5874_(grid, level.m_9598_());
        if (result.m_41619_()) return ItemStack.f_41583_;
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("in", in);
        tag.m_128365_("out", result.m_41739_(new CompoundTag()));
        tag.m_128359_("recipe", recipe.get().m_6423_().toString());
        tag.m_128379_("substitute", encodingLogic.isSubstitution());
        tag.m_128379_("substituteFluids", encodingLogic.isFluidSubstitution());
        ItemStack pattern = AEItems.CRAFTING_PATTERN.stack();
        pattern.m_41751_(tag);
        return pattern;
    }

    private ItemStack encodeProcessingPattern() {
        ListTag in = sparse(encodingLogic.getEncodedInputInv());
        ListTag out = sparse(encodingLogic.getEncodedOutputInv());
        if (in == null || out == null) return ItemStack.f_41583_;
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("in", in);
        tag.m_128365_("out", out);
        ItemStack pattern = AEItems.PROCESSING_PATTERN.stack();
        pattern.m_41751_(tag);
        return pattern;
    }

    /** The slots as generic stack tags (empty tag for an empty slot); null when all are empty. */
    private static ListTag sparse(ConfigInventory inv) {
        ListTag list = new ListTag();
        boolean any = false;
        for (int slot = 0; slot < inv.size(); slot++) {
            GenericStack stack = inv.getStack(slot);
            any |= stack != null;
            list.add(GenericStack.writeTag(stack));
        }
        return any ? list : null;
    }
}
