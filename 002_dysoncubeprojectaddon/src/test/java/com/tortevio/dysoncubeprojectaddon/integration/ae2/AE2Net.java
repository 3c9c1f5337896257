package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.parts.IPartItem;
import appeng.api.storage.MEStorage;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.parts.AEBasePart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** An ME network in the started mod's world: drives with cells, power, parts on a cable bus. */
final class AE2Net {
    private AE2Net() {
    }

    /** One of the mod's items (or a block's item) by its registry name. */
    static ItemStack stack(String name) {
        TestWorld.host();
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(DysonCubeProject.MODID, name)));
    }

    static Block block(String name) {
        TestWorld.host();
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(DysonCubeProject.MODID, name));
    }

    /** One compressed item of the base mod at the level. */
    static ItemStack compressed(String name, long level) {
        TestWorld.host();
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("dysoncubeproject", name));
        return CompressedItem.withLevel(item, BigInteger.valueOf(level));
    }

    /** A drive with these cells at the position; its grid is up after one tick and powered. */
    static DriveBlockEntity drive(BlockPos pos, ItemStack... cells) {
        DriveBlockEntity drive = (DriveBlockEntity) TestWorld.place(pos, AEBlocks.DRIVE.block());
        for (int slot = 0; slot < cells.length; slot++) drive.getInternalInventory().insertItem(slot, cells[slot], false);
        TestWorld.tick(1);
        power(drive.getMainNode().getGrid());
        return drive;
    }

    static void power(IGrid grid) {
        grid.getEnergyService().injectPower(1e9, Actionable.MODULATE);
    }

    static MEStorage storage(IGrid grid) {
        return grid.getStorageService().getInventory();
    }

    /** A cable bus at the position with the part the player places on its top from the mod's item. */
    @SuppressWarnings("unchecked")
    static <P extends AEBasePart> P part(ServerPlayer player, BlockPos pos, String item) {
        CableBusBlockEntity bus = (CableBusBlockEntity) TestWorld.place(pos, AEBlocks.CABLE_BUS.block());
        P part = (P) bus.addPart((IPartItem<?>) stack(item).m_41720_(), Direction.UP, player);
        TestWorld.tick(1);
        return part;
    }
}
