// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.me.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import com.google.common.collect.ImmutableSet;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.security.IActionHost;
import appeng.client.gui.me.crafting.CraftingStatusScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.menu.AEBaseMenu;
import appeng.menu.MenuOpener;
import appeng.menu.guisync.GuiSync;
import appeng.menu.guisync.PacketWritable;
import appeng.menu.locator.MenuLocators;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.NetworkHooks;

/**
 * Lists the crafting CPUs of the host's grid. Each CPU keeps a serial number while the menu is
 * open; the list is rebuilt when the set of CPUs changes, and at least once a second.
 */
public class CraftingStatusMenu extends AEBaseMenu {
    private static final CraftingCpuList EMPTY_CPU_LIST = new CraftingCpuList(List.of());

    /**
     * Opened on the host of a terminal (its crafting status button); the type, its opener and its screen are
     * set up when this class loads, as AE2 sets up its menus and screens at start.
     */
    public static final MenuType<CraftingStatusMenu> TYPE = IForgeMenuType.create((id, inventory, buffer) ->
            new CraftingStatusMenu(CraftingStatusMenu.TYPE, id, inventory,
                    MenuLocators.readFromPacket(buffer).locate(inventory.f_35978_, IActionHost.class)));

    static {
        MenuOpener.addOpener(TYPE, (player, locator, fromSubMenu) -> {
            IActionHost host = locator.locate(player, IActionHost.class);
            if (!(player instanceof ServerPlayer serverPlayer) || host == null) return false;
            NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider((id, inventory, ignored) ->
                    new CraftingStatusMenu(TYPE, id, inventory, host), Component.m_237115_("gui.ae2.CraftingStatus")),
                    buffer -> MenuLocators.writeToPacket(buffer, locator));
            return true;
        });
        MenuScreens.m_96206_(TYPE, (CraftingStatusMenu menu, Inventory inventory, Component title) ->
                new CraftingStatusScreen(menu, inventory, title, new ScreenStyle("/screens/crafting_status.json")));
    }

    private final WeakHashMap<ICraftingCPU, Integer> cpuSerialMap = new WeakHashMap<>();
    private int nextCpuSerial = 1;
    private ImmutableSet<ICraftingCPU> lastCpuSet = ImmutableSet.of();
    private int lastUpdate;

    @GuiSync(8)
    public CraftingCpuList cpuList = EMPTY_CPU_LIST;

    /**
     * Entries carry only serial, storage, co-processor count, plain-text name and busy flag. In
     * AE2 this menu extends CraftingCPUMenu and also tracks a selected CPU and its job, none of
     * which this stub has.
     */
    public CraftingStatusMenu(MenuType<?> menuType, int id, Inventory playerInventory, IActionHost host) {
        super(menuType, id, playerInventory, host);
    }

    private IGrid getGrid() {
        IGridNode node = getTarget() instanceof IActionHost host ? host.getActionableNode() : null;
        return node == null ? null : node.getGrid();
    }

    @Override
    public void m_38946_() {
        IGrid grid = getGrid();
        if (isServerSide() && grid != null) {
            var cpus = grid.getCraftingService().getCpus();
            if (!lastCpuSet.equals(cpus) || ++lastUpdate >= 20) {
                lastUpdate = 0;
                lastCpuSet = ImmutableSet.copyOf(cpus);
                cpuList = createCpuList();
            }
        } else {
            lastUpdate = 20;
            if (!lastCpuSet.isEmpty()) {
                cpuList = EMPTY_CPU_LIST;
                lastCpuSet = ImmutableSet.of();
            }
        }
        super.m_38946_();
    }

    private CraftingCpuList createCpuList() {
        List<CraftingCpuListEntry> entries = new ArrayList<>();
        for (ICraftingCPU cpu : lastCpuSet) {
            int serial = cpuSerialMap.computeIfAbsent(cpu, ignored -> nextCpuSerial++);
            Component name = cpu.getName();
            entries.add(new CraftingCpuListEntry(serial, cpu.getAvailableStorage(), cpu.getCoProcessors(),
                    name == null ? "" : name.getString(), cpu.isBusy()));
        }
        entries.sort((a, b) -> Integer.compare(a.serial(), b.serial()));
        return new CraftingCpuList(entries);
    }

    /** One CPU as the list shows it. */
    public record CraftingCpuListEntry(int serial, long storage, int coProcessors, String name, boolean busy) {
    }

    /** The synced list of CPUs. */
    public record CraftingCpuList(List<CraftingCpuListEntry> cpus) implements PacketWritable {
        public CraftingCpuList(FriendlyByteBuf data) {
            this(read(data));
        }

        private static List<CraftingCpuListEntry> read(FriendlyByteBuf data) {
            int count = data.m_130242_();
            List<CraftingCpuListEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new CraftingCpuListEntry(data.m_130242_(), data.readLong(), data.m_130242_(),
                        data.m_130277_(), data.readBoolean()));
            }
            return entries;
        }

        @Override
        public void writeToPacket(FriendlyByteBuf data) {
            data.m_130130_(cpus.size());
            for (CraftingCpuListEntry entry : cpus) {
                data.m_130130_(entry.serial());
                data.writeLong(entry.storage());
                data.m_130130_(entry.coProcessors());
                data.m_130070_(entry.name());
                data.writeBoolean(entry.busy());
            }
        }
    }
}
