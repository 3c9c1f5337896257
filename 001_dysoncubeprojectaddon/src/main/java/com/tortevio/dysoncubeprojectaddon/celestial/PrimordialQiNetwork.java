/*
 * Singleton that runs the "dyson_qi" channel. The server prompts players who have a pending
 * primordial qi choice, and the client replies with the chosen index. Replies arrive off the
 * server thread, so they are queued, and the tick handler runs up to 16 of them per tick. Every 20
 * ticks each online player whose sphere is keyed by their UUID and has a pending choice is
 * prompted, at most once per 1200 ticks. register must run before choose or the tick handler can
 * send anything.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentTranslation;

public final class PrimordialQiNetwork {

  private static final String[] CHOICES = {"root", "law", "vein"};
  private static final PrimordialQiNetwork INSTANCE = new PrimordialQiNetwork();
  private static SimpleNetworkWrapper channel;

  /**
   * The queue is bounded at 256; offer drops a choice when the queue is full rather than blocking
   * the network thread.
   */
  private final ArrayBlockingQueue<Runnable> responses = new ArrayBlockingQueue<>(256);
  /**
   * Server tick of the last prompt sent to each player; cleared when a choice is accepted and when
   * the server instance changes.
   */
  private final Map<UUID, Long> lastPrompt = new HashMap<>();
  private MinecraftServer activeServer;

  private PrimordialQiNetwork() {
  }

  public static void register() {
    channel = NetworkRegistry.INSTANCE.newSimpleChannel("dyson_qi");
    channel.registerMessage((message, context) -> {
      // A prompt whose payload failed validation keeps a null count and opens nothing.
      if (message.count != null) {
        PrimordialQiChoiceScreen.open(message.count);
      }
      return null;
    }, Prompt.class, 0, Side.CLIENT);
    channel.registerMessage((message, context) -> {
      // Out-of-range indexes are dropped before queuing, so CHOICES[index] in accept stays within
      // bounds.
      if (message.index >= 0 && message.index < CHOICES.length) {
        NetHandlerPlayServer handler = context.getServerHandler();
        INSTANCE.responses.offer(() -> INSTANCE.accept(handler, message.index));
      }
      return null;
    }, Choice.class, 1, Side.SERVER);
    FMLCommonHandler.instance().bus().register(INSTANCE);
  }

  static void choose(int index) {
    channel.sendToServer(new Choice(index));
  }

  private void accept(NetHandlerPlayServer handler, int index) {
    EntityPlayerMP player = handler.field_147369_b;
    // The task may run after the connection has changed, so it is skipped if the player is gone,
    // the player now has a different handler, or the connection check fails.
    if (player == null || player.field_71135_a != handler || !handler.field_147371_a.func_150724_d()) {
      return;
    }
    DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(player.field_70170_p);
    // The sphere is looked up by the player's UUID string. The index selects only which chat
    // message is sent.
    DysonSphereStructure sphere = data.getSphere(player.func_110124_au().toString());
    if (claimChoice(data, sphere)) {
      // Removing the entry lets a later pending choice be prompted at the next 20-tick scan.
      lastPrompt.remove(player.func_110124_au());
      player.func_145747_a(new ChatComponentTranslation(
          "gui.dysoncubeproject.primordial_qi.choice_" + CHOICES[index]));
    }
  }

  /**
   * 接受待定的原初之气选择，写回星球并标记存档需要保存。
   */
  static boolean claimChoice(DysonSphereProgressSavedData data,
      DysonSphereStructure sphere) {
    if (sphere == null) {
      return false;
    }
    CelestialProgress progress = CelestialLifecycle.readSphere(sphere);
    if (!progress.acceptPrimordialQiChoice()) {
      return false;
    }
    CelestialLifecycle.persist(sphere, progress);
    data.markProgressDirty();
    return true;
  }

  @SubscribeEvent
  public void tick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    MinecraftServer server = MinecraftServer.func_71276_C();
    if (server == null) {
      return;
    }
    // Tick values stored under another server instance would mislead the 1200-tick spacing, so
    // they are discarded.
    if (server != activeServer) {
      activeServer = server;
      lastPrompt.clear();
    }

    // At most 16 queued choices run per tick to bound the work; the rest wait for later ticks.
    for (int i = 0; i < 16; ++i) {
      Runnable task = responses.poll();
      if (task == null) {
        break;
      }
      task.run();
    }
    if (server.func_71259_af() % 20 != 0) {
      return;
    }

    for (Object value : server.func_71203_ab().field_72404_b) {
      EntityPlayerMP player = (EntityPlayerMP) value;
      UUID playerId = player.func_110124_au();
      DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(player.field_70170_p);
      DysonSphereStructure sphere = data.getSphere(playerId.toString());
      if (sphere == null) {
        continue;
      }
      long tick = server.func_71259_af();
      // The -1200 default lets a first prompt go out at any tick from 0 on, since 0 - (-1200) is
      // not below 1200.
      if (tick - lastPrompt.getOrDefault(playerId, -1200L) < 1200L) {
        continue;
      }
      CelestialProgress progress = CelestialLifecycle.readSphere(sphere);
      if (!progress.hasPrimordialQiChoicePending()) {
        continue;
      }
      channel.sendTo(new Prompt(displayCount(progress.getPrimordialQi())), player);
      lastPrompt.put(playerId, tick);
    }
  }

  /**
   * Counts of up to 5 digits are shown as they are. Longer counts are rounded to 5 significant
   * digits: 1234567 becomes "1.2346E6" and 1000000 becomes "1E6", which matches the client's
   * pattern.
   */
  private static String displayCount(BigInteger count) {
    String raw = count.toString();
    if (raw.length() <= 5) {
      return raw;
    }
    BigDecimal value = new BigDecimal(count).round(
        new MathContext(5, RoundingMode.HALF_UP)).stripTrailingZeros();
    int exponent = value.precision() - value.scale() - 1;
    return value.movePointLeft(exponent).toPlainString() + "E" + exponent;
  }

  public static final class Prompt implements IMessage {

    private String count;

    public Prompt() {
    }

    Prompt(String count) {
      this.count = count;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
      int length = buf.readableBytes();
      // The whole readable buffer is the payload. An empty payload, one over 32 bytes, or one not
      // matching the digits, optional decimal and optional E pattern leaves count null.
      if (length <= 0 || length > 32) {
        return;
      }
      String value = buf.toString(buf.readerIndex(), length, StandardCharsets.US_ASCII);
      if (value.matches("[0-9]+(?:\\.[0-9]+)?(?:E[0-9]+)?")) {
        count = value;
      }
    }

    @Override
    public void toBytes(ByteBuf buf) {
      // Raw ASCII with no length prefix; fromBytes depends on the payload filling the rest of the
      // buffer.
      buf.writeBytes(count.getBytes(StandardCharsets.US_ASCII));
    }
  }

  public static final class Choice implements IMessage {

    /**
     * A payload that is not exactly one byte leaves -1, which fails the server's range check.
     */
    private int index = -1;

    public Choice() {
    }

    Choice(int index) {
      this.index = index;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
      if (buf.readableBytes() == 1) {
        index = buf.readUnsignedByte();
      }
    }

    @Override
    public void toBytes(ByteBuf buf) {
      buf.writeByte(index);
    }
  }
}
