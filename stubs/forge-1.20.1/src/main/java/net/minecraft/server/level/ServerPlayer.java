// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSource;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import java.util.OptionalInt;

/**
 * A player on the server. {@link #openMenu} opens a menu: the provider makes it with the next container id,
 * it becomes {@link #f_36096_}, the previous one is closed, and the client opens its screen for it.
 */
public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.f_8906_ = this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    /** A tick: the open menu sends its changes to the client, then closes if no longer valid. */
    @Override
    public void m_8119_() {
        f_36096_.m_38946_();
        super.m_8119_();
    }

    public MinecraftServer m_20194_() {
        return server;
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level;
    }

    /** The next container id (1-100, cycling). */
    public int m_9217_() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /**
     * Opens the provider's menu here and then on the client, which is sent {@code extraData} (Forge's
     * NetworkHooks.openScreen) or nothing (vanilla): see MenuScreens.openOnClient.
     */
    public OptionalInt openMenu(MenuProvider provider, FriendlyByteBuf extraData) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        int id = m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        setContainerMenu(menu);
        MenuScreens.openOnClient(this, menu.m_6772_(), id, provider.m_5446_(), extraData);
        return OptionalInt.of(id);
    }
}
