// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Who runs a command, where, and with which permission level (0-4). Replies go to the source's
 * {@link CommandSource} and are also kept in {@link #replies()} in order.
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Reply> replies;

    /** One reply: success text or failure text. */
    public record Reply(boolean success, Component message) {
    }

    public CommandSourceStack(CommandSource source, ServerLevel level, Entity entity, int permissionLevel, String textName) {
        this.source = source;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.replies = new ArrayList<>();
    }

    public List<Reply> replies() {
        return Collections.unmodifiableList(replies);
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return level.m_7654_();
    }

    public MinecraftServer getServer() {
        return m_81377_();
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public ServerLevel getLevel() {
        return m_81372_();
    }

    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayer() {
        return m_230896_();
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        replies.add(new Reply(true, text));
        source.m_213846_(text);
    }

    public void m_81352_(Component message) {
        replies.add(new Reply(false, message));
        source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
