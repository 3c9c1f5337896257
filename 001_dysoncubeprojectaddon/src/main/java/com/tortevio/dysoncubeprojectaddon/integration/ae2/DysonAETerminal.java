/*
 * AE2 terminal part that opens the addon's own GUI and carries a persistent order identity. The
 * identity is a random UUID created on first use and saved in the part's NBT.
 * checkpointOrderIdentity passes the host tile to DysonWorkbenchCheckpoint together with a check
 * that the saved tag holds that identity for this side. open and find gate GUI access on distance,
 * world and part type, plus AE2 ME permissions on the server, and the GUI id encodes the side.
 * TerminalItem places the part through AE2's bus placement.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.AEApi;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.core.sync.GuiBridge;
import appeng.parts.reporting.PartTerminal;
import appeng.util.Platform;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;

import java.util.UUID;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

final class DysonAETerminal extends PartTerminal {
    static final String NAME = "dyson_ae_terminal";
    /**
     * GUI ids are GUI_BASE plus the side ordinal; ordinal 2, for example, gives 18, so each side
     * gets its own id.
     */
    static final int GUI_BASE = 16;
    private static final String WORKBENCH_ID = "DysonWorkbenchTerminal";

    private String orderIdentity = "";

    DysonAETerminal(ItemStack itemStack) { super(itemStack); }

    String orderIdentity() {
        // Created lazily, and the host is marked for save so the new UUID gets written; later
        // calls return the same value.
        if (orderIdentity.isEmpty()) {
            orderIdentity = UUID.randomUUID().toString();
            getHost().markForSave();
        }
        return orderIdentity;
    }

    void checkpointOrderIdentity() {
        // The predicate accepts a saved tag when the identity sits under "extra:<side ordinal>",
        // either at the top level or inside any entry of the tag's "parts" compound list.
        String id = orderIdentity();
        String side = "extra:" + getSide().ordinal();
        DysonWorkbenchCheckpoint.saveTile(getHost().getTile(),
                tag -> hasOrderIdentity(tag, side, id));
    }

    private static boolean hasOrderIdentity(NBTTagCompound tag, String side, String id) {
        if (id.equals(tag.func_74775_l(side).func_74779_i(WORKBENCH_ID))) {
            return true;
        }
        NBTTagList parts = tag.func_150295_c("parts", 10);
        for (int index = 0; index < parts.func_74745_c(); index++) {
            if (id.equals(parts.func_150305_b(index).func_74775_l(side).func_74779_i(WORKBENCH_ID))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void readFromNBT(NBTTagCompound data) {
        super.readFromNBT(data);
        // A missing key reads as an empty string, so a new identity is created on the next
        // orderIdentity call.
        orderIdentity = data.func_74779_i(WORKBENCH_ID);
    }

    @Override
    public void writeToNBT(NBTTagCompound data) {
        super.writeToNBT(data);
        // An empty identity is not written.
        if (!orderIdentity.isEmpty()) {
            data.func_74778_a(WORKBENCH_ID, orderIdentity);
        }
    }

    @Override
    public ItemStack getPrimaryGuiIcon() { return DysonPatternCodec.one(getItemStack()); }

    @Override
    public boolean onPartActivate(EntityPlayer player, Vec3 position) {
        // When sneaking, the method returns false and leaves the click unhandled; the GUI is
        // opened only on the server side.
        if (player.func_70093_af()) {
            return false;
        }
        if (!player.field_70170_p.field_72995_K) {
            open(player, getHost().getTile(), getSide());
        }
        return true;
    }

    static void open(EntityPlayer player, TileEntity host, ForgeDirection side) {
        if (find(player, host, side) != null) {
            player.openGui(DysonAddon.instance, GUI_BASE + side.ordinal(), host.func_145831_w(),
                    host.field_145851_c, host.field_145848_d, host.field_145849_e);
        }
    }

    static DysonAETerminal find(EntityPlayer player, TileEntity host, ForgeDirection side) {
        // Rejects a missing or invalid host, an unknown side, a different world, or a squared
        // distance above 64, which is more than 8 blocks from the block centre.
        if (host == null || host.func_145837_r() || side == ForgeDirection.UNKNOWN ||
                player.field_70170_p != host.func_145831_w() || player.func_70092_e(
                host.field_145851_c + 0.5, host.field_145848_d + 0.5,
                host.field_145849_e + 0.5) > 64.0) {
            return null;
        }
        IPart part = Platform.getPartFromTE(host, side);
        if (!(part instanceof DysonAETerminal)) {
            return null;
        }
        // ME permissions are checked only on the server.
        if (!host.func_145831_w().field_72995_K && !GuiBridge.GUI_ME.hasPermissions(host, host.field_145851_c,
                host.field_145848_d, host.field_145849_e, side, player)) {
            return null;
        }
        return (DysonAETerminal) part;
    }

    static final class TerminalItem extends Item implements IPartItem {
        TerminalItem() {
            func_77655_b("dysoncubeproject_addon.dyson_ae_terminal");
            func_111206_d("dysoncubeproject_addon:dyson_ae_terminal");
            func_77637_a(CreativeTabs.field_78028_d);
        }

        @Override
        public IPart createPartFromItemStack(ItemStack itemStack) {
            return new DysonAETerminal(itemStack);
        }

        @Override
        public boolean func_77648_a(ItemStack itemStack, EntityPlayer player, World world,
                                    int x, int y, int z, int side, float hitX, float hitY,
                                    float hitZ) {
            // Placement is handed to AE2's part helper placeBus.
            return AEApi.instance().partHelper().placeBus(itemStack, x, y, z, side, player, world);
        }
    }
}
