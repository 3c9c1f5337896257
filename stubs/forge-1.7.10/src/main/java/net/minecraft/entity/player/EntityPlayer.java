// Stand-in for Minecraft 1.7.10 (SRG names) with FML's openGui: only the members this mod calls.
package net.minecraft.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cpw.mods.fml.common.network.IGuiHandler;
import cpw.mods.fml.common.network.NetworkRegistry;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

/**
 * A player. Chat sent to it is kept in {@link #receivedChat}. openGui opens the server element (a Container) as
 * openContainer on a server player, and keeps the client element (the screen) in {@link #clientGui}.
 */
public class EntityPlayer extends EntityLivingBase implements ICommandSender {
    /** inventory */
    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    /** inventoryContainer */
    public Container field_71069_bz;
    /** openContainer */
    public Container field_71070_bA;
    /** capabilities */
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    /** Every chat message sent to this player, in order. */
    public final List<IChatComponent> receivedChat = new ArrayList<>();
    /** The client element of the last GUI opened (the screen), or null. */
    public Object clientGui;
    private final String name;

    public EntityPlayer(World world, String name, UUID id) {
        super(world);
        this.name = name;
        field_96093_i = id;
        field_71069_bz = new ContainerPlayer(field_71071_by, this);
        field_71070_bA = field_71069_bz;
    }

    @Override public String func_70005_c_() { return name; }
    @Override public void func_145747_a(IChatComponent message) { receivedChat.add(message); }
    /** Only server players with an op level may use commands. */
    @Override public boolean func_70003_b(int level, String command) { return false; }
    @Override public World func_130014_f_() { return field_70170_p; }

    /** getHeldItem */
    @Override public ItemStack func_70694_bm() { return field_71071_by.func_70448_g(); }

    /** dropPlayerItemWithRandomChoice: spawns the stack at the player */
    public EntityItem func_71019_a(ItemStack stack, boolean randomly) {
        if (stack == null || stack.field_77994_a == 0) return null;
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u + 1.32D, field_70161_v, stack);
        if (field_70170_p != null) field_70170_p.func_72838_d(item);
        return item;
    }

    /** closeScreen */
    public void func_71053_j() {
        clientGui = null;
        field_71070_bA = field_71069_bz;
    }

    /**
     * FML openGui: asks the mod's registered IGuiHandler for both elements. On the client side (a remote world)
     * only the client element is made; otherwise see EntityPlayerMP.
     */
    public void openGui(Object mod, int id, World world, int x, int y, int z) {
        IGuiHandler handler = NetworkRegistry.INSTANCE.getGuiHandler(mod);
        if (handler != null && world.field_72995_K) clientGui = handler.getClientGuiElement(id, this, world, x, y, z);
    }
}
