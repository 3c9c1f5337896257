/*
 * Tests drive the ore processing hub the way a player would, inside the shared TestWorld. hubsFor
 * builds each scene: it installs the iron smelting recipe, gives the owner an empty sphere, places
 * a mining hub stocked with iron ore and energy, puts the processing hub one block east and opens
 * its screen. Tests then press screen buttons or send packets through send, tick the world, and
 * read results from the product inventory, the mining hub's stores or the hub's saved tag. Each
 * test uses its own player name and position.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundOreProcessingHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.client.gui.OreProcessingHubScreen;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageCells;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import org.junit.jupiter.api.Test;

/** The ore processing hub smelting its mining hub's ores by its rules and upgrades. */
class OreProcessingHubTest {
    /**
     * Key of the ore in the mining hub's inventory and in smelt rules.
     */
    private static final ResourceLocation IRON_ORE = new ResourceLocation("minecraft", "iron_ore");
    /**
     * Key of the smelted product, used both to read the product inventory and as the value of the
     * extract packet.
     */
    private static final ResourceLocation IRON_INGOT = new ResourceLocation("minecraft", "iron_ingot");

    /** Vanilla's smelting recipe for iron ore, which a game loads from its data (the host loads none). */
    static void ironSmelting() {
        // The recipe manager of the server world the hubs tick in.
        RecipeManager recipes = TestWorld.world().m_7465_();
        ResourceLocation id = new ResourceLocation("minecraft", "iron_ingot_from_smelting_iron_ore");
        // hubsFor calls this for every test, so the early return keeps the same recipe id from
        // being added twice.
        if (recipes.m_44043_(id).isPresent()) return;
        // Copies the recipes already loaded, so the list handed back to the manager keeps them
        // beside the new one.
        List<Recipe<?>> all = new ArrayList<>(recipes.m_44051_());
        // Cooks in 200 ticks and gives 0.7 experience; the hub's own batch rules decide how fast
        // ore is actually smelted.
        all.add(new SmeltingRecipe(id, "iron_ingot", CookingBookCategory.MISC, Ingredient.m_43929_(Items.f_41834_),
                new ItemStack(Items.IRON_INGOT), 0.7F, 200));
        recipes.m_44024_(all);
    }

    /** The owner's mining hub, holding mined iron ore and energy, with the ore processing hub beside it, open. */
    static OreProcessingHubBlockEntity hubsFor(ServerPlayer owner, BlockPos pos, long ore, int energy) {
        // The recipe must exist before the processing hub first ticks, or it would find nothing to
        // smelt.
        ironSmelting();
        // An empty sphere of its own, so the hub draws on its store and not on the first sphere of the save.
        TestWorld.sphere(owner.m_20148_().toString(), new BigNumber(0L));
        // The mining hub sits at pos itself, and mining() later finds it from the processing hub
        // by stepping one block west.
        CosmicMiningHubBlockEntity mining = CosmicMiningHubTest.hubFor(owner, pos);
        // The ore count is a BigNumber, so a test can pass 0 and start with an empty store.
        mining.getAbsoluteMiningInventory().addItem(new ItemStack(Items.f_41834_), BigNumber.valueOf(ore));
        // Fills the energy through the Forge energy capability on no particular side; orElseThrow
        // fails the test if the hub exposes none.
        mining.getCapability(ForgeCapabilities.ENERGY, null).orElseThrow(AssertionError::new).receiveEnergy(energy, false);
        // One block east of the mining hub, which is the side that mining() undoes with its -1
        // offset.
        OreProcessingHubBlockEntity hub = (OreProcessingHubBlockEntity) TestWorld.place(pos.m_7918_(1, 0, 0),
                TestWorld.block("ore_processing_hub"));
        // Opening the screen here is what lets the tests' later press and click calls reach this
        // hub.
        TestWorld.use(owner, pos.m_7918_(1, 0, 0));
        assertInstanceOf(OreProcessingHubScreen.class, TestWorld.screen());
        return hub;
    }

    /**
     * The hub is identified by its position packed into a long. The meaning of slot depends on the
     * action: a rule mode, an inventory slot, or -1 when unused.
     */
    static void send(OreProcessingHubBlockEntity hub, String action, int slot, String value, String limit) {
        DysonCubeProject.sendToServer(new ServerboundOreProcessingHubPacket(hub.m_58899_().m_121878_(), action, slot,
                value, limit));
    }

    /**
     * Buttons are labelled with their raw translation keys, so the tests find them under this
     * prefix.
     */
    private static String ui(String key) {
        return "gui.dysoncubeproject.ore_processing." + key;
    }

    @Test
    void ownerSetsTheRulesAndUpgradesAndTheHubSmeltsTheMinedOre() {
        ServerPlayer owner = TestWorld.player("smelter");
        OreProcessingHubBlockEntity hub = hubsFor(owner, new BlockPos(18500, 64, 0), 1000L, 1_000_000_000);

        // Settings, the "all" mode and all_rules switch every ore on; back returns to the page
        // holding the Qi purchase.
        TestWorld.press(ui("settings"));
        TestWorld.press(ui("mode.all"));
        TestWorld.press(ui("all_rules"));
        TestWorld.press(ui("back"));
        TestWorld.press("Buy replacement Qi point");
        // The first upgrade button raises parallel, the first of the three stages read by level().
        TestWorld.click(TestWorld.widgets(ui("upgrade")).get(0));
        TestWorld.tick(1);

        // Parallel level 1 takes all 1000 ores in one batch, at 12,000 FE each from the mining hub.
        assertEquals(BigNumber.valueOf(1000L), hub.getProductInventory().getItemAmount(IRON_INGOT));
        // 1000 ores at 12,000 FE each cost 12,000,000 FE from the mining hub's upgrade energy.
        assertEquals(BigNumber.valueOf(1_000_000_000L - 12_000_000L), mining(hub).getLocalUpgradeEnergy());
        send(hub, "extract", -1, IRON_INGOT.toString(), "");
        // An empty limit hands the owner one stack of 64, which leaves 1000 - 64 = 936 ingots in
        // the hub.
        assertEquals(64, CosmicMiningHubTest.count(owner, Items.IRON_INGOT));
        assertEquals(BigNumber.valueOf(936L), hub.getProductInventory().getItemAmount(IRON_INGOT));
    }

    private static CosmicMiningHubBlockEntity mining(OreProcessingHubBlockEntity hub) {
        // Undoes the +1 x offset that hubsFor used to place the processing hub.
        return (CosmicMiningHubBlockEntity) TestWorld.world().m_7702_(hub.m_58899_().m_7918_(-1, 0, 0));
    }

    private static BigInteger level(OreProcessingHubBlockEntity hub, String upgrade) {
        // Levels are saved as decimal strings under "<name>UpgradeLevel", so they are parsed as
        // BigInteger.
        return new BigInteger(hub.m_187480_().m_128463_(upgrade + "UpgradeLevel"));
    }

    private static String rule(OreProcessingHubBlockEntity hub) {
        // Rules are read from the hub's saved tag, not from its live objects.
        CompoundTag rules = hub.m_187480_().m_128469_("smeltSettings");
        // Type 10 asks for compound entries. An empty list gives "", which lets a refused rule be
        // told apart from any stored one.
        return rules.m_128437_("rules", 10).isEmpty() ? "" : rules.m_128437_("rules", 10).m_128728_(0).toString();
    }

    @Test
    void aLimitedRuleStopsAtItsCountUntilResetAndOffStopsTheHub() {
        ServerPlayer owner = TestWorld.player("smelter_rules");
        // Rules are all off at first, so the ore and energy alone start nothing.
        OreProcessingHubBlockEntity hub = hubsFor(owner, new BlockPos(18510, 64, 0), 1000L, 1_000_000_000);
        // No rule yet: nothing is smelted.
        TestWorld.tick(2);
        assertEquals(new BigNumber(0L), hub.getProductInventory().getItemAmount(IRON_INGOT));

        // The Save button of the rule page: LIMITED (mode 2) needs a whole limit.
        send(hub, "set_smelt_rule", 2, IRON_ORE.toString(), "ten");
        assertEquals("", rule(hub));
        // The same rule with a whole limit of 3 is kept.
        send(hub, "set_smelt_rule", 2, IRON_ORE.toString(), "3");
        // Five ticks at one ore per tick would smelt five, but the limit stops the count at three.
        TestWorld.tick(5);
        // At parallel level 0 one ore a tick, three in all.
        assertEquals(BigNumber.valueOf(3L), hub.getProductInventory().getItemAmount(IRON_INGOT));
        // Resetting the count lets the rule smelt three more: 3 + 3 = 6.
        send(hub, "reset_smelt_count", 0, IRON_ORE.toString(), "");
        TestWorld.tick(5);
        assertEquals(BigNumber.valueOf(6L), hub.getProductInventory().getItemAmount(IRON_INGOT));

        // Mode 1 on every rule lifts the limit: two ticks give two more ingots, 8 in all.
        send(hub, "set_all_smelt_rules", 1, "", "");
        TestWorld.tick(2);
        assertEquals(BigNumber.valueOf(8L), hub.getProductInventory().getItemAmount(IRON_INGOT));
        // Mode 0 turns every rule off, so the count stays at 8.
        send(hub, "set_all_smelt_rules", 0, "", "");
        TestWorld.tick(2);
        assertEquals(BigNumber.valueOf(8L), hub.getProductInventory().getItemAmount(IRON_INGOT));
        // Only the eight smelted ores left the mining hub: 1000 - 8 = 992.
        assertEquals(BigNumber.valueOf(992L), mining(hub).getAbsoluteMiningInventory().getItemAmount(IRON_ORE));
    }

    @Test
    void boughtPointsGoWhereThePlayerPutsThemAndAStaleOrUnaffordableBuyIsRefused() {
        ServerPlayer owner = TestWorld.player("smelter_points");
        // No ore and no FE energy; purchases are paid from the big store filled on the next line.
        OreProcessingHubBlockEntity hub = hubsFor(owner, new BlockPos(18520, 64, 0), 0L, 0);
        mining(hub).getBigEnergyStorage().receiveEnergy(BigNumber.scientific("2", "16"), false);

        // The first point is free, the second costs 10^8 FE.
        TestWorld.press("Buy replacement Qi point");
        TestWorld.press("Buy replacement Qi point");
        // A request made before the second purchase carries an old revision and buys nothing.
        send(hub, "buy", 0, "", "");
        // Two bought points show that the stale request bought nothing.
        assertEquals(BigInteger.TWO, new BigInteger(hub.m_187480_().m_128463_("purchasedReplacementQiPoints")));
        TestWorld.press(ui("allocate_evenly"));
        // Spreading two points evenly over three stages gives one each to parallel and output.
        assertEquals(List.of(BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO),
                List.of(level(hub, "parallel"), level(hub, "output"), level(hub, "energy")));

        // The third costs 10^16; a single point on the energy stage.
        TestWorld.press("Buy replacement Qi point");
        TestWorld.click(TestWorld.widgets(ui("upgrade")).get(2));
        assertEquals(BigInteger.ONE, level(hub, "energy"));
        // 2·10^16 less the third point's 10^16 and the second's 10^8 remains; the first cost
        // nothing.
        assertEquals(BigNumber.scientific("2", "16").subtract(BigNumber.scientific("1", "16"))
                .subtract(BigNumber.valueOf(100_000_000L)), mining(hub).getLocalUpgradeEnergy());
        // The fourth (10^24) is more than the hub holds: its button is off and a request is refused.
        assertTrue(TestWorld.widgets("Buy replacement Qi point").isEmpty());
        // The current revision is sent, so only the cost can refuse this request.
        long revision = hub.m_187480_().m_128454_("qiPurchaseRevision");
        ServerboundOreProcessingHubPacket buy = new ServerboundOreProcessingHubPacket(hub.m_58899_().m_121878_(), "buy", 0);
        buy.revision = revision;
        DysonCubeProject.sendToServer(buy);
        // An unchanged revision shows that no purchase went through.
        assertEquals(revision, hub.m_187480_().m_128454_("qiPurchaseRevision"));
    }

    @Test
    void smartAllocationBuysTheEnergyLevelAShortStoreNeeds() {
        ServerPlayer owner = TestWorld.player("smelter_smart");
        // 106,000,000 FE, less 100,000,000 for the second point, leaves 6,000,000: half of what
        // 1000 ores need.
        OreProcessingHubBlockEntity hub = hubsFor(owner, new BlockPos(18530, 64, 0), 1000L, 106_000_000);
        send(hub, "set_all_smelt_rules", 1, "", "");
        TestWorld.press("Buy replacement Qi point");
        TestWorld.press("Buy replacement Qi point");
        // 1000 ores need 12,000,000 FE at energy level 0; 6,000,000 are left after the second point.
        TestWorld.press(ui("allocate_smart"));
        assertEquals(List.of(BigInteger.ONE, BigInteger.ZERO, BigInteger.ONE),
                List.of(level(hub, "parallel"), level(hub, "output"), level(hub, "energy")));
        TestWorld.tick(1);
        // Energy level 1 divides the cost by 10^8: the batch costs the minimum of 1 FE.
        assertEquals(BigNumber.valueOf(1000L), hub.getProductInventory().getItemAmount(IRON_INGOT));
        // Only the 1 FE minimum is charged: 6,000,000 - 1.
        assertEquals(BigNumber.valueOf(5_999_999L), mining(hub).getLocalUpgradeEnergy());
    }

    @Test
    void anInsertedProcessingCellIsSmeltedBeforeTheMiningHubsOre() {
        ServerPlayer owner = TestWorld.player("smelter_cell");
        OreProcessingHubBlockEntity hub = hubsFor(owner, new BlockPos(18540, 64, 0), 1000L, 1_000_000_000);
        // The addon's storage cell, looked up by id in the item registry.
        ItemStack cell = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation(DysonCubeProject.MODID, "dyson_storage_cell")));
        // insert returns the amount accepted, so 500 shows that the cell took every ore.
        assertEquals(500L, StorageCells.getCellInventory(cell, null).insert(AEItemKey.of(Items.f_41834_), 500L,
                Actionable.MODULATE, IActionSource.empty()));
        // Slot 9 is the one that the insert packet below names.
        owner.m_150109_().m_6836_(9, cell);
        send(hub, "set_all_smelt_rules", 1, "", "");
        TestWorld.press("Buy replacement Qi point");
        TestWorld.click(TestWorld.widgets(ui("upgrade")).get(0));
        // The picker's click on the cell in slot 9.
        send(hub, "insert_processing_cell", 9, "", "");
        // The cell left the player's inventory once the hub took it.
        assertTrue(owner.m_150109_().m_8020_(9).m_41619_());

        TestWorld.tick(1);
        // One parallel batch smelted exactly the cell's 500 ores.
        assertEquals(BigNumber.valueOf(500L), hub.getProductInventory().getItemAmount(IRON_INGOT));
        // The mining hub's 1000 ores are untouched, which shows the cell's ores were used first.
        assertEquals(BigNumber.valueOf(1000L), mining(hub).getAbsoluteMiningInventory().getItemAmount(IRON_ORE));
        send(hub, "take_processing_cell", -1, "", "");
        // The cell taken back lands in the owner's first slot.
        ItemStack returned = owner.m_150109_().m_8020_(0);
        // A simulated extract of one ore finding nothing proves that the smelted cell came back
        // empty.
        assertEquals(0L, StorageCells.getCellInventory(returned, null).extract(AEItemKey.of(Items.f_41834_), 1L,
                Actionable.SIMULATE, IActionSource.empty()));
    }
}
