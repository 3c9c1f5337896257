// Stand-in for Minecraft 1.7.10 (SRG names) with FML's openGui: only the members this mod calls.
package net.minecraft.entity.player;

import java.util.List;
import java.util.UUID;

import cpw.mods.fml.common.network.IGuiHandler;
import cpw.mods.fml.common.network.NetworkRegistry;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ICrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * A server player with its connection. As a container listener it hands progress bar updates to the client
 * container (the container of the client screen made by openGui), as the client would on receipt.
 */
public class EntityPlayerMP extends EntityPlayer implements ICrafting {
    /** playerNetServerHandler */
    public NetHandlerPlayServer field_71135_a;
    /** mcServer */
    public final MinecraftServer field_71133_b;
    /** The container of the client screen of the open window, or null. */
    public Container clientContainer;
    private int windowId;

    public EntityPlayerMP(MinecraftServer server, WorldServer world, String name, UUID id) {
        super(world, name, id);
        field_71133_b = server;
        new NetHandlerPlayServer(new NetworkManager(), this);
    }

    /** The op level the server's configuration manager gives this player. */
    @Override public boolean func_70003_b(int level, String command) {
        return field_71133_b != null && field_71133_b.func_71203_ab().opLevel(func_110124_au()) >= level;
    }

    /** getNextWindowId */
    public void func_71117_bO() { windowId = windowId % 100 + 1; }

    /**
     * FML openGui: the server element, when a Container, becomes openContainer with the next window id and this
     * player as its listener; the client element is kept in clientGui (its container, if it has one, gets the
     * window id too and receives the updates).
     */
    @Override public void openGui(Object mod, int id, World world, int x, int y, int z) {
        IGuiHandler handler = NetworkRegistry.INSTANCE.getGuiHandler(mod);
        if (handler == null) return;
        Object server = handler.getServerGuiElement(id, this, world, x, y, z);
        if (!(server instanceof Container container)) return;
        if (field_71070_bA != field_71069_bz) func_71053_j();
        func_71117_bO();
        container.field_75152_c = windowId;
        clientGui = handler.getClientGuiElement(id, this, world, x, y, z);
        clientContainer = clientContainerOf(clientGui);
        if (clientContainer != null) clientContainer.field_75152_c = windowId;
        field_71070_bA = container;
        container.func_75132_a(this);
    }

    private static Container clientContainerOf(Object gui) {
        for (Class<?> type = gui == null ? null : gui.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("field_147002_h");
                field.setAccessible(true);
                return field.get(gui) instanceof Container c ? c : null;
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }

    /** closeScreen: closes the open container */
    @Override public void func_71053_j() {
        field_71070_bA.func_75134_a(this);
        field_71070_bA.func_82847_b(this);
        clientContainer = null;
        super.func_71053_j();
    }

    /** Slot contents need no sending: in this JVM the client container shows the same inventories. */
    @Override public void func_71110_a(Container container, List stacks) {}

    @Override public void func_71111_a(Container container, int slot, ItemStack stack) {}

    /** sendProgressBarUpdate: handed to the client container's updateProgressBar */
    @Override public void func_71112_a(Container container, int id, int value) {
        if (clientContainer == null || clientContainer == container || container != field_71070_bA) return;
        clientContainer.func_75137_b(id, value);
    }
}
