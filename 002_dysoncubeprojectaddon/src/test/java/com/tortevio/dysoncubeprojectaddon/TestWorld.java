package com.tortevio.dysoncubeprojectaddon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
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

    /** The mod's block of that registry name. */
    public static Block block(String name) {
        host();
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation(DysonCubeProject.MODID, name));
    }

    /** Gives the sphere of that id (a player's UUID) the stored FE, as a save holding it would; other spheres stay. */
    public static void sphere(String id, BigNumber stored) {
        sphere(id, 0L, stored);
    }

    /** The same, with solar sails that generate 10 FE each per tick (until ejectors build spheres in the host). */
    public static void sphere(String id, long solarPanels, BigNumber stored) {
        CompoundTag data = DysonSphereProgressSavedData.get(world()).m_7176_(new CompoundTag());
        CompoundTag sphere = new CompoundTag();
        sphere.m_128356_("solarPanels", solarPanels);
        sphere.m_128365_("storedEnergy", stored.toTag());
        data.m_128469_("spheres").m_128365_(id, sphere);
        world().m_8895_().m_164855_(DysonSphereProgressSavedData.NAME, DysonSphereProgressSavedData.load(data));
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

    /**
     * Plays as the player on this JVM's client: packets the client's screens send reach the server as this
     * player, and the client sees the player's level.
     */
    public static void playAs(ServerPlayer player) {
        Minecraft.m_91087_().f_91074_ = player;
        Minecraft.m_91087_().f_91073_ = player.m_9236_();
    }

    /** The client's open screen, or null. */
    public static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /**
     * The open screen's shown, active widgets whose label has this translation key or starts with this text, as
     * the player sees them: a frame is drawn first.
     */
    public static List<AbstractWidget> widgets(String label) {
        draw();
        List<AbstractWidget> found = new ArrayList<>();
        for (Renderable renderable : screen().f_169369_) {
            if (!(renderable instanceof AbstractWidget widget) || !widget.f_93624_ || !widget.f_93623_) continue;
            boolean keyed = widget.m_6035_().m_214077_() instanceof TranslatableContents text
                    && text.m_237508_().equals(label);
            if (keyed || widget.m_6035_().getString().startsWith(label)) found.add(widget);
        }
        return found;
    }

    /** Left-clicks the widget's centre on the open screen, as the mouse would. */
    public static boolean click(AbstractWidget widget) {
        return screen().m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0D,
                widget.m_252907_() + widget.m_93694_() / 2.0D, 0);
    }

    /** Clicks the first widget {@link #widgets} finds for the label. */
    public static boolean press(String label) {
        List<AbstractWidget> found = widgets(label);
        if (found.isEmpty()) throw new AssertionError("no widget " + label + " on " + screen());
        return click(found.get(0));
    }

    /** Draws the open screen once and returns the text it drew. */
    public static List<String> draw() {
        GuiGraphics.clearDrawnText();
        screen().m_88315_(new GuiGraphics(Minecraft.m_91087_(), null), 0, 0, 0.0F);
        return GuiGraphics.drawnText();
    }
}
