/*
 * Block and tile entity that wear down over time and are repaired with a configured item. Damage
 * runs from 0 to 100. Server ticks add wear at most once every 20 world ticks: the low rate below
 * 50 and the high rate from 50 upwards. Right-clicking on the server tries a repair with the held
 * item and always reports the damage in chat. register must run before use, since it loads the
 * wear settings from a config file and then registers the block and the tile entity.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.io.File;
import java.util.Locale;

import net.minecraft.block.BlockContainer;
import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.IIcon;
import net.minecraft.world.World;
import net.minecraftforge.common.config.Configuration;

public final class BlackHoleAmplifier extends TileEntity {
    private static final String NAME = "black_hole_amplifier", DEFAULT_REPAIR_ITEM = "dysoncubeproject:strange_alloy";
    /**
     * Defaults that stay in place until register loads the config; all tiles share them.
     */
    private static double lowWear = 0.1D, highWear = 0.005D, repairAmount = 5D; private static String repairItem = DEFAULT_REPAIR_ITEM;
    private float damage; private long lastWearTick;
    public static void register(File directory) {
        Configuration config = new Configuration(new File(directory, "dysoncubeproject_addon_amplifier.cfg")); config.load(); lowWear = config.get("amplifier", "lowWear", 0.1D, "Wear per second below 50 percent.", 0D, 100D).getDouble(); highWear = config.get("amplifier", "highWear", 0.005D, "Wear per second at 50 percent and above.", 0D, 100D).getDouble(); repairAmount = config.get("amplifier", "repairAmount", 5D, "Wear removed per item.", 0D, 100D).getDouble(); repairItem = config.getString("repairItem", "amplifier", DEFAULT_REPAIR_ITEM, "Namespaced item registry name."); if (config.hasChanged()) config.save();
        GameRegistry.registerBlock(new AmplifierBlock(), NAME); GameRegistry.registerTileEntity(BlackHoleAmplifier.class, "dysoncubeproject_addon:" + NAME);
    }
    @Override public void func_145845_h() { if (field_145850_b == null || field_145850_b.field_72995_K) return; if (applyWear(field_145850_b.func_82737_E())) func_70296_d(); }
    /**
     * Wear stops once damage reaches 100, and a step is skipped until 20 ticks have passed since
     * the last one. For example, damage 49.95 becomes 50.05 with lowWear 0.1, and every later step
     * then uses highWear.
     */
    boolean applyWear(long now) { if (damage >= 100F || now - lastWearTick < 20L) return false; lastWearTick = now; damage = Math.min(100F, damage + (float) (damage < 50F ? lowWear : highWear)); return true; }
    private boolean repair(EntityPlayer player) {
        // No repair is attempted on an empty hand, on an undamaged amplifier or on one at full
        // damage. It is also refused when the repair amount is zero or less.
        ItemStack held = player.func_70694_bm(); if (held == null || held.field_77994_a <= 0 || damage <= 0F || damage >= 100F || repairAmount <= 0D) return false;
        // The held item's full registry name must match the configured name exactly.
        String registryName = Item.field_150901_e.func_148750_c(held.func_77973_b()); if (!repairItem.equals(registryName)) return false;
        // Damage is floored at zero. Creative players keep their item, and a stack used up to zero
        // is removed from the selected hotbar slot.
        damage = Math.max(0F, damage - (float) repairAmount); if (!player.field_71075_bZ.field_75098_d && --held.field_77994_a == 0) player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null); func_70296_d(); return true;
    }
    @Override public void func_145841_b(NBTTagCompound tag) { super.func_145841_b(tag); tag.func_74776_a("amplifierDamage", damage); tag.func_74772_a("lastDamageTick", lastWearTick); }
    /**
     * Loaded damage is clamped to 0 to 100, and a non-finite saved value resets it to 0.
     */
    @Override public void func_145839_a(NBTTagCompound tag) { super.func_145839_a(tag); float saved = tag.func_74760_g("amplifierDamage"); damage = Float.isFinite(saved) ? Math.max(0F, Math.min(100F, saved)) : 0F; lastWearTick = tag.func_74763_f("lastDamageTick"); }

    private static final class AmplifierBlock extends BlockContainer { @SideOnly(Side.CLIENT) private IIcon top, bottom;
        /**
         * Iron material with hardness 5 and resistance 10, harvested with an iron-level pickaxe.
         */
        AmplifierBlock() { super(Material.field_151573_f); func_149663_c("dysoncubeproject_addon." + NAME); func_149658_d("dysoncubeproject_addon:" + NAME); func_149711_c(5F); func_149752_b(10F); setHarvestLevel("pickaxe", 2); }
        @Override public TileEntity func_149915_a(World world, int metadata) { return new BlackHoleAmplifier(); }
        @Override public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX, float hitY, float hitZ) {
            // The client reports the click as handled without acting; the server performs the
            // repair and sends the message.
            if (world.field_72995_K) return true; TileEntity tile = world.func_147438_o(x, y, z); if (!(tile instanceof BlackHoleAmplifier)) return false;
            BlackHoleAmplifier amplifier = (BlackHoleAmplifier) tile; boolean repaired = amplifier.repair(player);
            // The chat key depends on whether a repair happened. Damage is formatted to one
            // decimal with the root locale, so a dot is always used.
            player.func_145747_a(new ChatComponentTranslation("dysoncubeproject_addon.amplifier." + (repaired ? "repaired" : "damage"), String.format(Locale.ROOT, "%.1f", amplifier.damage))); return true;
        }
        @Override @SideOnly(Side.CLIENT) public void func_149651_a(IIconRegister register) { field_149761_L = register.func_94245_a(func_149641_N() + "_side"); top = register.func_94245_a(func_149641_N() + "_top"); bottom = register.func_94245_a(func_149641_N() + "_bottom"); }
        /**
         * Side 0 uses the bottom texture and side 1 the top; all other sides use the "_side"
         * texture.
         */
        @Override @SideOnly(Side.CLIENT) public IIcon func_149691_a(int side, int metadata) { return side == 0 ? bottom : side == 1 ? top : field_149761_L; }
    }
}
