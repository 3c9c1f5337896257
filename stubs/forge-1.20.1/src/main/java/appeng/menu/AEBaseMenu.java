// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu;

import java.lang.reflect.Field;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.google.gson.Gson;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.menu.guisync.GuiSync;
import appeng.menu.guisync.PacketWritable;
import appeng.menu.locator.MenuLocator;
import appeng.menu.slot.AppEngSlot;
import io.netty.buffer.Unpooled;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Base of AE menus. The client and server menu of one player and container id find each other
 * here (both live in this JVM): client actions run on the server menu, with their argument copied
 * through JSON, and broadcastChanges copies changed {@link GuiSync} fields to the client menu,
 * PacketWritable values through a packet buffer.
 */
public abstract class AEBaseMenu extends AbstractContainerMenu {
    private static final Gson GSON = new Gson();
    private static final Map<String, WeakReference<AEBaseMenu>> OPEN = new HashMap<>();

    private final Inventory playerInventory;
    private final Object host;
    private final IActionSource mySrc;
    private final Map<String, ClientAction<?>> clientActions = new HashMap<>();
    private final Map<Integer, Field> syncFields = new TreeMap<>();
    private final Map<Integer, Object> sentValues = new HashMap<>();
    private MenuLocator locator;
    private boolean returnedFromSubScreen;
    private boolean validMenu = true;
    private final boolean clientSide;

    public AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id);
        this.clientSide = MenuScreens.isCreatingClientMenu() || playerInventory.f_35978_.m_9236_() != null
                && playerInventory.f_35978_.m_9236_().f_46443_;
        this.playerInventory = playerInventory;
        this.host = host;
        this.mySrc = IActionSource.ofPlayer(playerInventory.f_35978_, host instanceof IActionHost actionHost ? actionHost : null);
        for (Class<?> type = getClass(); type != AbstractContainerMenu.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                GuiSync sync = field.getAnnotation(GuiSync.class);
                if (sync == null) continue;
                field.setAccessible(true);
                if (syncFields.putIfAbsent(sync.value(), field) != null) {
                    throw new IllegalStateException("Duplicate GuiSync channel " + sync.value() + " in " + getClass());
                }
            }
        }
        synchronized (OPEN) {
            OPEN.values().removeIf(ref -> ref.get() == null);
            OPEN.put(key(isClientSide()), new WeakReference<>(this));
        }
    }

    private String key(boolean client) {
        return getPlayer().m_20148_() + "/" + f_38840_ + "/" + (client ? "client" : "server");
    }

    /** The menu of the same player and container id on the other side, if one is open. */
    private AEBaseMenu counterpart() {
        WeakReference<AEBaseMenu> ref;
        synchronized (OPEN) {
            ref = OPEN.get(key(!isClientSide()));
        }
        AEBaseMenu other = ref == null ? null : ref.get();
        return other != null && other.getClass() == getClass() ? other : null;
    }

    public Inventory getPlayerInventory() {
        return playerInventory;
    }

    public Player getPlayer() {
        return playerInventory.f_35978_;
    }

    public Object getTarget() {
        return host;
    }

    public BlockEntity getBlockEntity() {
        return host instanceof BlockEntity blockEntity ? blockEntity : null;
    }

    public IActionSource getActionSource() {
        return mySrc;
    }

    /** The client's copy of the menu (made by the client when the server opened it), or one on a client level. */
    public boolean isClientSide() {
        return clientSide;
    }

    public boolean isServerSide() {
        return !isClientSide();
    }

    public boolean isValidMenu() {
        return validMenu;
    }

    public void setValidMenu(boolean validMenu) {
        this.validMenu = validMenu;
    }

    public void setLocator(MenuLocator locator) {
        this.locator = locator;
    }

    public void setReturnedFromSubScreen(boolean returnedFromSubScreen) {
        this.returnedFromSubScreen = returnedFromSubScreen;
    }

    @Override
    protected Slot m_38897_(Slot slot) {
        if (slot instanceof AppEngSlot appEngSlot) appEngSlot.setMenu(this);
        return super.m_38897_(slot);
    }

    /** Whether the stack may go into the slot as far as this menu is concerned. */
    public boolean isValidForSlot(Slot slot, ItemStack stack) {
        return true;
    }

    protected final void registerClientAction(String name, Runnable callback) {
        registerClientAction(name, Void.class, ignored -> callback.run());
    }

    protected final <T> void registerClientAction(String name, Class<T> argumentType, Consumer<T> callback) {
        if (clientActions.putIfAbsent(name, new ClientAction<>(argumentType, callback)) != null) {
            throw new IllegalArgumentException("Duplicate client action " + name);
        }
    }

    protected final void sendClientAction(String name) {
        sendClientAction(name, null);
    }

    /** From the client: runs the action on the server menu. On the server: runs it here. */
    protected final void sendClientAction(String name, Object argument) {
        AEBaseMenu target = isClientSide() ? counterpart() : this;
        if (target == null) return;
        ClientAction<?> action = target.clientActions.get(name);
        if (action == null) throw new IllegalArgumentException("Unknown client action " + name);
        action.run(argument == null ? null : GSON.toJson(argument));
    }

    /** Called on the client menu after the server copied synced fields to it. */
    public void onServerDataSync() {
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        if (isClientSide()) return;
        if (host instanceof BlockEntity blockEntity && blockEntity.m_58901_()) setValidMenu(false);
        AEBaseMenu client = counterpart();
        boolean changed = false;
        for (Map.Entry<Integer, Field> entry : syncFields.entrySet()) {
            Object value = read(entry.getValue(), this);
            if (sentValues.containsKey(entry.getKey()) && Objects.equals(sentValues.get(entry.getKey()), value)) continue;
            sentValues.put(entry.getKey(), value);
            if (client != null) {
                write(entry.getValue(), client, copy(value));
                changed = true;
            }
        }
        if (changed) client.onServerDataSync();
    }

    private static Object copy(Object value) {
        if (!(value instanceof PacketWritable writable)) return value;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writable.writeToPacket(buf);
        try {
            return value.getClass().getConstructor(FriendlyByteBuf.class).newInstance(buf);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + value.getClass() + " back from a packet", e);
        }
    }

    private static Object read(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object owner, Object value) {
        try {
            field.set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        if (!isValidMenu()) return false;
        if (host instanceof BlockEntity blockEntity) {
            return !blockEntity.m_58901_() && blockEntity.m_58904_() != null
                    && blockEntity.m_58904_().m_7702_(blockEntity.m_58899_()) == blockEntity;
        }
        return true;
    }

    /** Shift-click: moves the stack between the player's inventory and the menu's other slots. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) return ItemStack.f_41583_;
        Slot from = f_38839_.get(index);
        if (!from.m_6657_() || !from.m_8010_(player)) return ItemStack.f_41583_;
        ItemStack stack = from.m_7993_();
        ItemStack original = stack.m_41777_();
        boolean fromPlayer = from.f_40218_ == playerInventory;
        for (Slot to : f_38839_) {
            if (stack.m_41619_()) break;
            if (to == from || (to.f_40218_ == playerInventory) == fromPlayer || !to.m_5857_(stack)) continue;
            stack = to.m_150656_(stack, stack.m_41613_());
        }
        if (stack.m_41613_() == original.m_41613_()) return ItemStack.f_41583_;
        from.m_5852_(stack);
        return original;
    }

    private static final class ClientAction<T> {
        private final Class<T> argumentType;
        private final Consumer<T> callback;

        private ClientAction(Class<T> argumentType, Consumer<T> callback) {
            this.argumentType = argumentType;
            this.callback = callback;
        }

        private void run(String json) {
            callback.accept(json == null || argumentType == Void.class ? null : GSON.fromJson(json, argumentType));
        }
    }
}
