// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.tile;

import appeng.tile.events.TileEventType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * Base AE tile: an orientation (forward/up) and the {@link TileEvent} handlers. The description packet carries the
 * bytes written by the NETWORK_WRITE handlers; {@link #onDataPacket} hands them to the NETWORK_READ handlers.
 */
public class AEBaseTile extends TileEntity {
    private static final Map<Class<?>, Map<TileEventType, List<Method>>> HANDLERS = new ConcurrentHashMap<>();

    private ForgeDirection forward = ForgeDirection.SOUTH;
    private ForgeDirection up = ForgeDirection.UP;

    public ForgeDirection getForward() { return forward; }

    public ForgeDirection getUp() { return up; }

    /** The item form of this tile; null without a world. */
    protected ItemStack getItemFromTile(Object obj) {
        return field_145850_b == null || func_145838_q() == null ? null : new ItemStack(func_145838_q());
    }

    /** Asks the world to resend this block (and so its description packet). */
    public void markForUpdate() {
        if (field_145850_b != null) field_145850_b.func_147471_g(field_145851_c, field_145848_d, field_145849_e);
    }

    @Override
    public void func_145845_h() {
        fire(TileEventType.TICK);
    }

    @Override
    public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        if (tag.func_74764_b("forward")) {
            forward = ForgeDirection.getOrientation(tag.func_74762_e("forward"));
            up = ForgeDirection.getOrientation(tag.func_74762_e("up"));
        }
        fire(TileEventType.WORLD_NBT_READ, tag);
    }

    @Override
    public void func_145841_b(NBTTagCompound tag) {
        super.func_145841_b(tag);
        // This stub saves the orientation as ordinals under "forward" and "up" for every tile,
        // while AE2 saves direction names under its own keys and only for tiles that can rotate.
        tag.func_74768_a("forward", forward.ordinal());
        tag.func_74768_a("up", up.ordinal());
        fire(TileEventType.WORLD_NBT_WRITE, tag);
    }

    @Override
    public Packet func_145844_m() {
        ByteBuf data = Unpooled.buffer();
        // Only the NETWORK_WRITE handlers fill this stream, and onDataPacket only runs the
        // NETWORK_READ handlers. AE2 also writes the facing of a tile that can rotate ahead of
        // them, but this packet never carries the orientation to the client.
        fire(TileEventType.NETWORK_WRITE, data);
        byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74773_a("X", bytes);
        return new S35PacketUpdateTileEntity(field_145851_c, field_145848_d, field_145849_e, 64, tag);
    }

    @Override
    public void onDataPacket(NetworkManager net, S35PacketUpdateTileEntity packet) {
        ByteBuf data = Unpooled.wrappedBuffer(packet.func_148857_g().func_74770_j("X"));
        boolean redraw = false;
        for (Object changed : fire(TileEventType.NETWORK_READ, data)) redraw |= Boolean.TRUE.equals(changed);
        if (redraw) markForUpdate();
    }

    /** Calls every handler of the event, superclass handlers first; returns their results. */
    protected List<Object> fire(TileEventType type, Object... args) {
        List<Object> results = new ArrayList<>();
        for (Method method : handlers(getClass()).getOrDefault(type, List.of())) {
            try {
                results.add(method.invoke(this, args));
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return results;
    }

    private static Map<TileEventType, List<Method>> handlers(Class<?> type) {
        return HANDLERS.computeIfAbsent(type, key -> {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = key; c != null && c != TileEntity.class; c = c.getSuperclass()) chain.add(0, c);
            Map<TileEventType, List<Method>> found = new EnumMap<>(TileEventType.class);
            for (Class<?> c : chain) {
                for (Method method : c.getDeclaredMethods()) {
                    TileEvent event = method.getAnnotation(TileEvent.class);
                    if (event == null) continue;
                    method.setAccessible(true);
                    found.computeIfAbsent(event.value(), k -> new ArrayList<>()).add(method);
                }
            }
            return found;
        });
    }
}
