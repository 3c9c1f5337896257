/*
 * Base tile for the biological hubs. It holds nine input slots, 64 export slots and a loot cache,
 * keeps energy as a BigNumber with three BigInteger upgrade levels, and exposes these through a
 * sided inventory and a receive-only energy interface. Most work is gated by isActive, which needs
 * an owner, a tile still registered at its own position, server-side execution and a claim granted
 * by BiologicalProgressData. canOperate also needs any bound controller to currently operate this
 * tile, and energy is drawn from the local buffer before that controller. State round-trips
 * through loadState and saveState, with readExtra and writeExtra as subclass hooks.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import com.buuz135.dysoncubeproject.Config;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

public abstract class BiologicalHubTile extends TileEntity
        implements ISidedInventory, IBigNumberEnergyStorage {

    // ===== inventory layout =====
    static final int INPUT_SLOTS = 9;

    private static final int OUTPUT_SLOTS = 64;

    private static final int[] INPUT = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

    private static final int[] EMPTY = new int[0];

    /**
     * Inventory slot numbers of the export array: OUTPUT[0] is 9 and OUTPUT[63] is 72, so export
     * index k is inventory slot 9 + k.
     */
    private static final int[] OUTPUT = new int[OUTPUT_SLOTS];

    static {
        for (int i = 0; i < OUTPUT.length; i++) {
            OUTPUT[i] = INPUT_SLOTS + i;
        }
    }

    // ===== state =====
    final ItemStack[] input = new ItemStack[INPUT_SLOTS];

    final ItemStack[] export = new ItemStack[OUTPUT_SLOTS];

    final BiologicalLootCache cache = new BiologicalLootCache();

    BigNumber energy = new BigNumber(0L);

    BigNumber completed = new BigNumber(0L);

    BigInteger parallelLevel = BigInteger.ZERO;

    BigInteger outputLevel = BigInteger.ZERO;

    BigInteger energyLevel = BigInteger.ZERO;

    UUID owner;

    /**
     * Random for each new instance and replaced by the saved value on load. Together with
     * coordinates it tells a linked tile apart from a different tile later placed at the same
     * spot.
     */
    UUID identity = UUID.randomUUID();

    /**
     * Integer.MIN_VALUE in controllerX marks the tile as unbound; controllerY and controllerZ only
     * mean something while bound() is true.
     */
    int controllerX = Integer.MIN_VALUE,controllerY,controllerZ;

    UUID controllerIdentity;

    boolean running = true;

    boolean ascensionEnabled;

    long cycle;

    String status = "stopped";

    /**
     * Client-side copy of the server data, replaced wholesale by each update packet.
     */
    NBTTagCompound view = new NBTTagCompound();

    // ===== client sync =====
    @SideOnly(Side.CLIENT)
    @Override
    public void onDataPacket(NetworkManager manager,
            S35PacketUpdateTileEntity packet) {
        view = packet.func_148857_g();
    }

    // ===== hooks =====
    abstract String type();

    /**
     * The base returns 0, so every input slot is rejected by func_70299_a and func_94041_b and
     * func_94128_d falls back to EMPTY unless a subclass returns a positive count.
     */
    int inputSlotCount() {
        return 0;
    }

    // ===== authorization =====
    void claim(EntityPlayer player) {
        // Only the first non-null player becomes owner; later calls change nothing.
        if (player != null && owner == null) {
            owner = player.func_110124_au();
            func_70296_d();
        }
    }

    boolean authorized(EntityPlayer player) {
        // The player must be in the very same server world instance, and the owner rule itself is
        // decided by BiologicalAuthorization.
        return player != null && field_145850_b instanceof WorldServer && player.field_70170_p == field_145850_b
                && BiologicalAuthorization.permits(owner,player.func_110124_au(),(WorldServer)field_145850_b);
    }

    boolean canUse(EntityPlayer player) {
        // Adds presence and a limit of 64.0 on the value func_145835_a returns for the player's
        // position.
        return authorized(player) && present()
                && func_145835_a(
                        player.field_70165_t,
                        player.field_70163_u,
                        player.field_70161_v) <= 64.0D;
    }

    boolean present() {
        return !func_145837_r() && field_145850_b != null
                && BiologicalModule.tileAt(field_145850_b,field_145851_c,field_145848_d,field_145849_e) == this;
    }

    boolean isActive() {
        // Inactive without an owner, when not present, or when the world's field_72995_K flag is
        // set. Otherwise BiologicalProgressData must exist and grant this tile a claim.
        if (owner != null && present() && !field_145850_b.field_72995_K) {
            BiologicalProgressData progress = BiologicalProgressData.get(field_145850_b);
            return progress != null && progress.claim(this);
        }
        return false;
    }

    boolean canCoordinate(BiologicalHubTile other) {
        return other != null && field_145850_b instanceof WorldServer && other.field_145850_b == field_145850_b
                && BiologicalAuthorization.permits(owner,other.owner,(WorldServer)field_145850_b);
    }

    void bindController(BiologicalJointControllerTile controller) {
        // Passing null writes the unbound sentinel, zeroes Y and Z and clears the identity.
        controllerX = controller == null ? Integer.MIN_VALUE : controller.field_145851_c;
        controllerY = controller == null ? 0 : controller.field_145848_d;
        controllerZ = controller == null ? 0 : controller.field_145849_e;
        controllerIdentity = controller == null ? null : controller.identity;
        func_70296_d();
    }

    boolean bound() {
        return controllerX != Integer.MIN_VALUE;
    }

    boolean boundTo(BiologicalJointControllerTile controller) {
        // Both identity and position must match, so a new controller placed where the old one
        // stood fails on identity. A null stored identity also fails.
        return controller != null && controller.identity.equals(controllerIdentity)
                && controllerX == controller.field_145851_c && controllerY == controller.field_145848_d
                && controllerZ == controller.field_145849_e;
    }

    BiologicalJointControllerTile boundController() {
        if (!bound() || field_145850_b == null) return null;
        // Re-resolves the live tile on every call. A missing or mismatched tile yields null, but
        // the stored binding is left in place.
        BiologicalHubTile tile = BiologicalModule.tileAt(field_145850_b,controllerX,controllerY,controllerZ);
        return tile instanceof BiologicalJointControllerTile && boundTo((BiologicalJointControllerTile)tile)
                ? (BiologicalJointControllerTile)tile : null;
    }

    BiologicalJointControllerTile controller() {
        BiologicalJointControllerTile controller = boundController();
        // The controller must also accept this tile as its current capture or processing member.
        return controller != null && controller.operates(this) ? controller : null;
    }

    boolean canOperate() {
        // Unbound tiles only need to be active. A bound tile whose controller is gone, stopped or
        // no longer linking it cannot operate.
        return isActive() && (!bound() || controller() != null);
    }

    // ===== energy: local buffer first, remainder from the operating controller =====
    boolean consumeEnergy(BigNumber cost) {
        // Zero or negative costs succeed without spending anything.
        if (cost.signum() <= 0) return true;
        // The local part is taken from a copy, so the real buffer changes only after the
        // controller has paid the rest. For example, if 30 of a cost of 100 comes out locally, the
        // controller is asked for 70.
        BigNumber newLocal = energy.deepCopy();
        BigNumber local = newLocal.extract(newLocal.quote(cost));
        BigNumber fromController = cost.deepCopy().subtract(local);
        if (fromController.signum() > 0) {
            BiologicalJointControllerTile controller = controller();
            // When the controller cannot cover the remainder, the method fails and the local
            // buffer stays untouched.
            if (controller == null || !controller.consumeEnergy(fromController)) return false;
        }
        energy = newLocal;
        func_70296_d();
        return true;
    }

    BigNumber availableEnergy() {
        BiologicalJointControllerTile controller = controller();
        return controller == null ? energy.deepCopy()
                : energy.deepCopy().add(controller.energy.deepCopy());
    }

    boolean ascensionUnlocked() {
        BiologicalProgressData progress = BiologicalProgressData.get(field_145850_b);
        return progress != null && progress.unlocked(owner);
    }

    boolean ascension() {
        // The stored toggle only takes effect while the owner has ascension unlocked in the
        // progress data.
        return ascensionEnabled && ascensionUnlocked();
    }

    BigNumber batchLimit() {
        return BiologicalUpgradeMath.parallel(parallelLevel,ascension());
    }

    BigNumber cost(BigNumber units) {
        return BiologicalUpgradeMath.energy(units,energyLevel,ascension());
    }

    BigNumber output(BigNumber units) {
        return BiologicalUpgradeMath.outputAmount(units,outputLevel,ascension());
    }

    void record(BigNumber units,boolean catched) {
        // Adds the units to this tile's total and reports them under the owner, along with whether
        // they came from a catch.
        completed.add(units.deepCopy());
        BiologicalProgressData progress = BiologicalProgressData.get(field_145850_b);
        if (progress != null) progress.record(owner,catched,units);
        func_70296_d();
    }

    void stageOutput() {
        // At most one stack is staged per call. Occupied export slots are skipped, cache entries
        // with no preview are skipped, and the first entry that yields a nonzero quantity goes
        // into the first free slot. With slots 0 and 1 full and entry 0 empty, entry 1 lands in
        // slot 2.
        for (int i = 0,slot = 0; slot < export.length && i < cache.size();) {
            if (export[slot] != null) {
                slot++;
                continue;
            }
            ItemStack preview = cache.preview(i);
            if (preview == null) {
                ++i;
                continue;
            }
            BigNumber extracted = cache.extract(cache.get(i),BigNumber.valueOf(preview.field_77994_a));
            int quantity = (int)extracted.quoteChunk(preview.field_77994_a);
            // A zero quantity means nothing came out of this entry, so the search moves on to the
            // next entry.
            if (quantity != 0) {
                preview.field_77994_a = quantity;
                export[slot] = preview;
                func_70296_d();
                return;
            }
            ++i;
        }
    }

    boolean purchaseUpgrade(int kind) {
        if (kind < 0 || kind > 2 || !canOperate()) return false;
        // The price depends on the sum of all three levels, so buying any kind raises the price of
        // every kind. Levels 2, 1 and 0 cost upgradeCost(3), and the increment happens after
        // payment.
        BigInteger levels = parallelLevel.add(outputLevel).add(energyLevel);
        if (!consumeEnergy(BiologicalUpgradeMath.upgradeCost(levels))) return false;
        if (kind == 0) parallelLevel = parallelLevel.add(BigInteger.ONE);
        if (kind == 1) outputLevel = outputLevel.add(BigInteger.ONE);
        if (kind == 2) energyLevel = energyLevel.add(BigInteger.ONE);
        func_70296_d();
        return true;
    }

    boolean takeOutput(EntityPlayer player) {
        // The cache is served before the export slots, and only one stack is moved per call.
        for (int i = 0; i < cache.size(); i++) {
            ItemStack stack = cache.preview(i);
            if (stack == null) continue;
            int before = stack.field_77994_a;
            player.field_71071_by.func_70441_a(stack);
            // The inventory call lowers the preview's size by what it placed. Only that delivered
            // count is removed from the cache, so a full inventory removes nothing.
            int delivered = before - stack.field_77994_a;
            if (delivered > 0) {
                cache.extract(cache.get(i),BigNumber.valueOf(delivered));
                func_70296_d();
                return true;
            }
        }
        for (int i = 0; i < export.length; i++) {
            ItemStack stack = export[i];
            if (stack == null) continue;
            int before = stack.field_77994_a;
            player.field_71071_by.func_70441_a(stack);
            if (stack.field_77994_a < before) {
                // An export slot is emptied only when its whole stack fit; otherwise it keeps the
                // reduced stack.
                if (stack.field_77994_a == 0) export[i] = null;
                func_70296_d();
                return true;
            }
        }
        return false;
    }

    // actions: 0 toggle running, 2 take output, 3 toggle ascension,
    // 4/5/6 upgrade parallel/output/energy, 7 unlink from controller
    boolean act(EntityPlayer player,int action) {
        // Leaving works even while inactive. The controller's link is cleared only if the player
        // is authorized there, but the local binding is always dropped.
        if (action == BiologicalContainer.LEAVE && bound()) {
            BiologicalJointControllerTile controller = boundController();
            if (controller != null && controller.authorized(player)) controller.clearMember(this);
            bindController(null);
            return true;
        }
        // Every other action needs an active tile.
        if (!isActive()) return false;
        switch (action) {
            case BiologicalContainer.TOGGLE:
                running = !running;
                break;
            case BiologicalContainer.TAKE:
                return takeOutput(player);
            case BiologicalContainer.ASCENSION:
                if (!ascensionUnlocked()) return false;
                ascensionEnabled = !ascensionEnabled;
                break;
            case BiologicalContainer.PARALLEL:
                return purchaseUpgrade(0);
            case BiologicalContainer.OUTPUT:
                return purchaseUpgrade(1);
            case BiologicalContainer.ENERGY:
                return purchaseUpgrade(2);
            default:
                return false;
        }
        // Reached only by the two toggles; the other cases return their own result.
        func_70296_d();
        return true;
    }

    // ===== FluxNetworks IBigNumberEnergyStorage =====
    @Override
    public BigNumber receiveEnergy(BigNumber energy,boolean simulate) {
        // Accepts nothing for null or non-positive offers or while canReceive is false.
        if (energy == null || energy.signum() <= 0 || !canReceive())
            return new BigNumber(0L);
        BigNumber accepted = energy.deepCopy();
        // Stored internally as the offer times Config.rfPerEu, while the caller's own units are
        // returned. With a rate of 4, an offer of 10 stores 40 and returns 10.
        BigNumber internalEnergy = accepted.deepCopy().multiplySmallInteger(Config.rfPerEu);
        // refuse the whole transfer when the stored and incoming amounts are not within precision of each other
        if (this.energy.signum() > 0 && !BigNumber.isWithinPrecision(this.energy,internalEnergy))
            return new BigNumber(0L);
        // A simulated transfer reports the accepted amount without storing it.
        if (!simulate) {
            this.energy.add(internalEnergy);
            func_70296_d();
        }
        return accepted;
    }

    @Override
    public BigNumber extractEnergy(BigNumber energy,boolean simulate) {
        return new BigNumber(0L);
    }

    @Override
    public BigNumber getEnergyStored() {
        // Reverses the scaling: 40 stored at a rate of 4 reports 10. A non-positive rate reports
        // zero and avoids the division.
        return Config.rfPerEu <= 0 ? new BigNumber(0L) : energy.deepCopy().divideSmallInteger(Config.rfPerEu);
    }

    @Override
    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        // A tile with no world yet may receive. In a world, the field_72995_K flag must be false
        // and the tile must be active.
        return Config.rfPerEu > 0 && (field_145850_b == null
                || (!field_145850_b.field_72995_K && isActive()));
    }

    // ===== big-number/identity readers =====
    static BigNumber readAmount(NBTTagCompound tag,String key) {
        try {
            BigNumber amount = BigNumber.fromTag(tag.func_74775_l(key));
            // Negative values and unreadable tags both load as zero.
            return amount.signum() >= 0 ? amount : new BigNumber(0L);
        } catch (RuntimeException ignored) {
            return new BigNumber(0L);
        }
    }

    private static BigInteger level(NBTTagCompound tag,String key) {
        try {
            // Levels are stored as decimal strings, so they have no fixed size. Negative values
            // clamp to zero, and a missing key (an empty string) or a malformed one loads as zero.
            return new BigInteger(tag.func_74779_i(key)).max(BigInteger.ZERO);
        } catch (NumberFormatException ignored) {
            return BigInteger.ZERO;
        }
    }

    static UUID readId(NBTTagCompound tag,String prefix) {
        // Both halves must be present as long tags (type 4); otherwise the id reads as null.
        return tag.func_150297_b(prefix + "Most",4) && tag.func_150297_b(prefix + "Least",4)
                ? new UUID(tag.func_74763_f(prefix + "Most"),tag.func_74763_f(prefix + "Least")) : null;
    }

    static void writeId(NBTTagCompound tag,String prefix,UUID id) {
        // A null id writes no keys, so readId returns null for it on load.
        if (id != null) {
            tag.func_74772_a(prefix + "Most",id.getMostSignificantBits());
            tag.func_74772_a(prefix + "Least",id.getLeastSignificantBits());
        }
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        loadState(tag);
    }

    void loadState(NBTTagCompound tag) {
        owner = readId(tag,"owner");
        UUID savedIdentity = readId(tag,"identity");
        // A tag without an identity keeps the random one made at construction.
        if (savedIdentity != null) identity = savedIdentity;
        controllerIdentity = readId(tag,"controller");
        // A missing int (type 3) controllerX means the tile is unbound; Y and Z then read as 0.
        controllerX = tag.func_150297_b("controllerX",3) ? tag.func_74762_e("controllerX") : Integer.MIN_VALUE;
        controllerY = tag.func_74762_e("controllerY");
        controllerZ = tag.func_74762_e("controllerZ");
        energy = readAmount(tag,"energy");
        completed = readAmount(tag,"completed");
        parallelLevel = level(tag,"parallelLevel");
        outputLevel = level(tag,"outputLevel");
        energyLevel = level(tag,"energyLevel");
        // Defaults to running when the key is absent.
        running = !tag.func_74764_b("running") || tag.func_74767_n("running");
        ascensionEnabled = tag.func_74767_n("ascension");
        cycle = tag.func_74763_f("cycle");
        for (int i = 0; i < input.length; i++) input[i] = ItemStack.func_77949_a(tag.func_74775_l("slot" + i));
        for (int i = 0; i < export.length; i++) export[i] = ItemStack.func_77949_a(tag.func_74775_l("export" + i));
        cache.read(tag);
        readExtra(tag);
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        saveState(tag,false);
    }

    void saveState(NBTTagCompound tag,boolean item) {
        writeId(tag,"owner",owner);
        writeId(tag,"identity",identity);
        // Item saves leave out the controller binding, so a tile restored from an item starts
        // unbound.
        if (bound() && !item) {
            tag.func_74768_a("controllerX",controllerX);
            tag.func_74768_a("controllerY",controllerY);
            tag.func_74768_a("controllerZ",controllerZ);
            writeId(tag,"controller",controllerIdentity);
        }
        tag.func_74782_a("energy",energy.toTag());
        tag.func_74782_a("completed",completed.toTag());
        tag.func_74778_a("parallelLevel",parallelLevel.toString());
        tag.func_74778_a("outputLevel",outputLevel.toString());
        tag.func_74778_a("energyLevel",energyLevel.toString());
        tag.func_74757_a("running",running);
        tag.func_74757_a("ascension",ascensionEnabled);
        tag.func_74772_a("cycle",cycle);
        // Empty slots are not written at all.
        for (int i = 0; i < input.length; i++)
            if (input[i] != null) tag.func_74782_a("slot" + i,input[i].func_77955_b(new NBTTagCompound()));
        for (int i = 0; i < export.length; i++)
            if (export[i] != null) tag.func_74782_a("export" + i,export[i].func_77955_b(new NBTTagCompound()));
        cache.write(tag);
        writeExtra(tag,item);
    }

    void readExtra(NBTTagCompound tag) {
    }

    void writeExtra(NBTTagCompound tag,boolean item) {
    }

    // ===== IInventory =====
    @Override
    public int func_70302_i_() {
        // 73 slots in total: 0 to 8 are input, 9 to 72 are export.
        return INPUT_SLOTS + OUTPUT_SLOTS;
    }

    @Override
    public ItemStack func_70301_a(int slot) {
        if (slot < 0 || slot >= func_70302_i_())
            return null;
        return slot < INPUT_SLOTS ? input[slot] : export[slot - INPUT_SLOTS];
    }

    @Override
    public ItemStack func_70298_a(int slot,int amount) {
        ItemStack stack = func_70301_a(slot);
        if (stack == null || amount <= 0)
            return null;
        // When the request covers the whole stack, the slot is emptied and the stack returned;
        // otherwise a part of that size is split off.
        if (stack.field_77994_a <= amount) {
            if (slot < INPUT_SLOTS)
                input[slot] = null;
            else
                export[slot - INPUT_SLOTS] = null;
        } else
            stack = stack.func_77979_a(amount);
        func_70296_d();
        return stack;
    }

    public ItemStack func_70304_b(int slot) {
        // Removes up to a full stack of 64 from the slot.
        return func_70298_a(slot,64);
    }

    @Override
    public void func_70299_a(int slot,ItemStack stack) {
        // Input slots take only valid eggs below inputSlotCount, capped at 64. Export slots take
        // any stack without checks, and input slots at or above the count ignore the call.
        if (slot >= 0 && slot < inputSlotCount() && (stack == null || func_94041_b(slot,stack))) {
            if (stack != null)
                stack.field_77994_a = Math.min(stack.field_77994_a,func_70297_j_());
            input[slot] = stack;
            func_70296_d();
        } else if (slot >= INPUT_SLOTS && slot < func_70302_i_()) {
            export[slot - INPUT_SLOTS] = stack;
            func_70296_d();
        }
    }

    @Override
    public String func_145825_b() {
        return "tile.dysoncubeproject_addon." + type() + ".name";
    }

    @Override
    public boolean func_145818_k_() {
        return false;
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        return canUse(player);
    }

    @Override
    public void func_70295_k_() {
    }

    @Override
    public void func_70305_f() {
    }

    @Override
    public boolean func_94041_b(int slot,ItemStack stack) {
        // Only stacks that BiologicalCatalog.fromEgg maps to an entry are valid.
        return slot >= 0 && slot < inputSlotCount() && BiologicalCatalog.fromEgg(stack) != null;
    }

    @Override
    public int[] func_94128_d(int side) {
        // Side 0 exposes the export slots on every hub except the controller. Other sides expose
        // the input slots when there are any.
        return side == 0 && !(this instanceof BiologicalJointControllerTile) ? OUTPUT
                : inputSlotCount() > 0 ? INPUT : EMPTY;
    }

    @Override
    public boolean func_102007_a(int slot,ItemStack stack,int side) {
        // Insertion needs an active tile and any side but 0.
        return isActive() && side != 0 && func_94041_b(slot,stack);
    }

    @Override
    public boolean func_102008_b(int slot,ItemStack stack,int side) {
        // Extraction is limited to export slots through side 0.
        return isActive() && side == 0 && slot >= INPUT_SLOTS;
    }

}
