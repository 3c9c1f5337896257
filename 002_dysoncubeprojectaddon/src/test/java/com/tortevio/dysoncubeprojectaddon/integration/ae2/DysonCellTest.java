/*
 * Checks the Dyson storage cells in a powered AE2 drive and on their own: amounts past a long are
 * kept exactly in the cell while the network sees a capped count, whole units still leave through
 * AE2, and keys a cell cannot keep exactly are refused. The contents live in a CompoundTag
 * attachment on the cell stack, which the second test edits directly. The amount helper reads a
 * cell stack's exact entries and is shared with the other tests of the package.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.storage.DriveBlockEntity;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.Test;

/** The four Dyson storage cells in a drive, their exact amounts, and the stacks they refuse. */
class DysonCellTest {
    /**
     * Shared keys; NONE is the empty action source used for every insert and extract here.
     */
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_INGOT);
    private static final AEFluidKey WATER = AEFluidKey.of(Fluids.f_76193_);
    private static final IActionSource NONE = IActionSource.empty();

    @Test
    void aDriveOfTheFourCellsKeepsAmountsPastALongExactly() {
        // The cells fill drive slots 0 to 3 in this order, and the checks below read slots 0, 1
        // and 2 by index.
        DriveBlockEntity drive = AE2Net.drive(new BlockPos(19000, 64, 0), AE2Net.stack("dyson_exact_storage_cell"),
                AE2Net.stack("dyson_exact_fluid_storage_cell"), AE2Net.stack("dyson_storage_cell"),
                AE2Net.stack("dyson_fluid_storage_cell"));
        MEStorage network = AE2Net.storage(drive.getMainNode().getGrid());
        assertEquals(Long.MAX_VALUE, network.insert(IRON, Long.MAX_VALUE, Actionable.MODULATE, NONE));
        // The second full insert takes the total past what a long can count, yet it is still
        // accepted whole.
        assertEquals(Long.MAX_VALUE, network.insert(IRON, Long.MAX_VALUE, Actionable.MODULATE, NONE));
        assertEquals(5000, network.insert(WATER, 5000, Actionable.MODULATE, NONE));

        // The first cell holds 2 × (2^63 - 1) iron exactly; the network sees a capped count.
        ItemStack first = drive.getInternalInventory().getStackInSlot(0);
        // Both inserts land in the first cell: shifting left by one doubles, 2 ×
        // 9223372036854775807 = 18446744073709551614.
        assertEquals(BigInteger.valueOf(Long.MAX_VALUE).shiftLeft(1), amount(first, IRON));
        assertEquals(BigInteger.valueOf(5000), amount(drive.getInternalInventory().getStackInSlot(1), WATER));
        // The network's view of iron is capped at VIEW_LIMIT rather than the exact total.
        assertEquals(DysonStorageCellInventory.VIEW_LIMIT, network.getAvailableStacks().get(IRON));
        List<Component> tooltip = new ArrayList<>();
        // The tooltip is built with a null level and the default flag, and one line must contain
        // ".types".
        first.m_41720_().m_7373_(first, null, tooltip, TooltipFlag.f_256752_);
        assertTrue(tooltip.stream().anyMatch(line -> line.getString().contains(".types")), tooltip.toString());

        // Whole units leave through AE2 and the exact rest stays; a new type joins the same cell.
        assertEquals(Long.MAX_VALUE, network.extract(IRON, Long.MAX_VALUE, Actionable.MODULATE, NONE));
        // After the extract, 2 × (2^63 - 1) − (2^63 - 1) = 2^63 - 1 iron stays in the cell.
        assertEquals(BigInteger.valueOf(Long.MAX_VALUE), amount(first, IRON));
        AEItemKey stone = AEItemKey.of(Items.f_41905_);
        assertEquals(7, network.insert(stone, 7, Actionable.MODULATE, NONE));
        assertEquals(BigInteger.valueOf(7), amount(first, stone));
        // The bulk cell in slot 2 received none of the iron.
        assertEquals(BigInteger.ZERO, amount(drive.getInternalInventory().getStackInSlot(2), IRON));
    }

    @Test
    void aCellRefusesWhatItCannotKeepExactlyAndNeverOverwritesUnreadableContents() {
        ItemStack carrier = AE2Net.stack("dyson_exact_storage_cell");
        // The cell inventory is opened straight from the stack, with no drive.
        StorageCell cell = StorageCells.getCellInventory(carrier, null);
        ItemStack tagged = new ItemStack(Items.IRON_INGOT);
        tagged.m_41784_().m_128379_("Unbreakable", true);
        ItemStack compressed = AE2Net.compressed("compressed_iron_block", 7);
        ItemStack extraTag = compressed.m_41777_();
        extraTag.m_41784_().m_128405_("Other", 1);
        // Refused keys: an ingot with any tag, a compressed item with an extra tag entry, a fluid,
        // and another Dyson cell; each must report nothing accepted.
        for (AEKey refused : new AEKey[]{AEItemKey.of(tagged), AEItemKey.of(extraTag), WATER,
                AEItemKey.of(AE2Net.stack("dyson_storage_cell"))}) {
            assertEquals(0, cell.insert(refused, 3, Actionable.MODULATE, NONE), refused.toString());
        }
        // A simulated insert reports 3 but writes nothing, as the zero amount read next shows.
        assertEquals(3, cell.insert(AEItemKey.of(compressed), 3, Actionable.SIMULATE, NONE));
        assertEquals(BigInteger.ZERO, amount(carrier, AEItemKey.of(compressed)));
        assertEquals(3, cell.insert(AEItemKey.of(compressed), 3, Actionable.MODULATE, NONE));
        assertEquals(BigInteger.valueOf(3), amount(carrier, AEItemKey.of(compressed)));

        // A zero amount makes the contents unreadable: the cell then refuses and shows nothing.
        CompoundTag contents = DCPAttachments.DYSON_AE_CELL_CONTENTS.get(carrier);
        // The first entry's amount is overwritten with a BigNumber of zero and the contents are
        // set back on the stack.
        contents.m_128437_("entries", Tag.TAG_COMPOUND).m_128728_(0).m_128365_("amount", new BigNumber(0L).toTag());
        DCPAttachments.DYSON_AE_CELL_CONTENTS.set(carrier, contents);
        assertEquals(0, cell.insert(IRON, 1, Actionable.MODULATE, NONE));
        KeyCounter shown = new KeyCounter();
        cell.getAvailableStacks(shown);
        assertTrue(shown.isEmpty());
        // The refused insert left the edited contents exactly as they were.
        assertEquals(contents, DCPAttachments.DYSON_AE_CELL_CONTENTS.get(carrier));
    }

    /** The exact amount of the key a Dyson cell stack holds. */
    static BigInteger amount(ItemStack carrier, AEKey key) {
        // The stack is opened as a DysonStorageCellInventory to reach its exact entries.
        DysonStorageCellInventory cell = new DysonStorageCellInventory(carrier, null);
        for (DysonStorageCellInventory.ExactEntry entry : cell.exactEntries()) {
            // The key's id is resolved for the cell's kind, and the first entry with that id gives
            // the amount.
            if (entry.id().equals(DysonStorageKeyResolver.id(key, cell.kind()))) {
                // The exact number's calculation string carries a " FE" suffix, removed before
                // parsing.
                String plain = entry.amount().exactNumber().toCalculationString().replace(" FE", "");
                // toBigIntegerExact throws if the amount has a fractional part, so such an amount
                // fails the calling test.
                return new BigDecimal(plain).toBigIntegerExact();
            }
        }
        // A key with no entry reads as zero.
        return BigInteger.ZERO;
    }
}
