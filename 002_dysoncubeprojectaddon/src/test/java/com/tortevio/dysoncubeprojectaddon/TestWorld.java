package com.tortevio.dysoncubeprojectaddon;

import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Server;

/** Acting in the started mod's overworld as a player would, and reading the client in the same JVM. */
public final class TestWorld {
    private TestWorld() {
    }

    public static Server host() {
        return StartedMod.get();
    }

    public static ServerLevel world() {
        return StartedMod.get().overworld;
    }

    /** A new player who joined the server, standing at the origin, with its own name and UUID, holding nothing. */
    public static ServerPlayer player(String name) {
        Server host = StartedMod.get();
        ServerPlayer player = new ServerPlayer(host.server, host.overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        host.server.m_6846_().placeNewPlayer(player);
        return player;
    }

    /** Sets the block at the position (its block entity is made with it) and returns that block entity. */
    public static BlockEntity place(BlockPos pos, Block block) {
        world().m_7731_(pos, block.m_49966_(), 3);
        return world().m_7702_(pos);
    }

    /** Right-clicks the block at the position on its top face with the main hand. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        BlockState state = world().m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_() + 1.0D,
                pos.m_123343_() + 0.5D), Direction.UP, pos, false);
        return state.m_60734_().m_6227_(state, world(), pos, player, InteractionHand.MAIN_HAND, hit);
    }

    /** Runs that many server ticks. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) host().tick();
    }

    /** Runs that many game ticks: the server's tick, then the client's (its open screen ticks). */
    public static void gameTick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host().tick();
            Minecraft.m_91087_().m_91398_();
        }
    }

    /**
     * Plays as the player on this JVM's client: packets the client's screens send reach the server as this
     * player, and the client sees the player's level.
     */
    public static void playAs(ServerPlayer player) {
        Minecraft.m_91087_().f_91074_ = player;
        Minecraft.m_91087_().f_91073_ = player.m_9236_();
    }

    /** Presses the open screen's visible, active button whose label is this text (or translation key). */
    public static void press(String label) {
        for (Renderable widget : screen().f_169369_) {
            if (widget instanceof Button button && button.f_93624_ && button.f_93623_
                    && button.m_6035_().getString().equals(label)) {
                button.m_5691_();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label + " on " + screen());
    }

    /** Focuses the open screen's text box whose label is this text (or translation key) and types the value. */
    public static void type(String label, String value) {
        for (Renderable widget : screen().f_169369_) {
            if (widget instanceof EditBox box && box.m_6035_().getString().equals(label)) {
                screen().m_7522_(box);
                box.m_94144_(value);
                return;
            }
        }
        throw new IllegalArgumentException("no text box " + label + " on " + screen());
    }

    /** Presses a key (a GLFW key code) on the open screen. */
    public static void key(int keyCode) {
        screen().m_7933_(keyCode, 0, 0);
    }

    /** The client's open screen, or null. */
    public static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }
}
