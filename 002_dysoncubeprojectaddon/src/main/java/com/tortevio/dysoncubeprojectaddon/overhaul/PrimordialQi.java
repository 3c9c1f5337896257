package com.tortevio.dysoncubeprojectaddon.overhaul;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundPrimordialQiChoicePacket;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereStructure;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Primordial Qi, a sphere's reward for wrapping stars far past the start: it grows with the wraps
 * an online owner takes part in, and at each threshold the owner is asked (every 20 ticks, at most
 * once a minute) to choose one of three paths, which adds one more Qi.
 */
@Mod.EventBusSubscriber(modid = "dysoncubeproject_addon")
public final class PrimordialQi {
    /** Wraps from which Qi can be gained. */
    static final BigInteger UNLOCK = BigInteger.valueOf(500_000L);
    /** On average one Qi per this many wraps. */
    private static final long WRAPS_PER_QI = 200_000_000L;
    /** The paths a choice may take, by the index the client answers with. */
    private static final String[] CHOICES = {"root", "law", "vein"};
    private static final long PROMPT_COOLDOWN = 1200L;
    /** Overworld time of each player's last prompt. */
    private static final Map<UUID, Long> LAST_PROMPT = new HashMap<>();

    private PrimordialQi() {
    }

    /**
     * Qi gained by the wraps from {@code before} to {@code after}: each one numbered above
     * {@code before} and at least UNLOCK is an attempt; none without the owner's random (the owner
     * is offline). From 499,990 to 500,010 with an unlock of 500,000, eleven wraps count.
     */
    public static BigInteger gained(BigInteger before, BigInteger after, Random ownerRandom) {
        if (ownerRandom == null) return BigInteger.ZERO;
        BigInteger attempts = after.subtract(before.add(BigInteger.ONE).max(UNLOCK)).add(BigInteger.ONE);
        if (attempts.signum() <= 0) return BigInteger.ZERO;
        return CosmicHeart.sampleExpected(attempts, 1L, WRAPS_PER_QI, ownerRandom);
    }

    /** Every 20 ticks, prompts the online players whose own sphere has a choice pending. */
    @SubscribeEvent
    public static void prompt(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        if (now % 20 != 0) return;
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.getExisting(overworld);
        if (data == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            DysonSphereStructure sphere = data.getSphere(player.m_20148_().toString());
            Long last = LAST_PROMPT.get(player.m_20148_());
            if (sphere == null || !sphere.hasPrimordialQiChoicePending()
                    || last != null && now >= last && now - last < PROMPT_COOLDOWN) continue;
            DysonCubeProject.sendTo(new ClientboundPrimordialQiChoicePacket(displayCount(sphere.getPrimordialQi())),
                    player);
            LAST_PROMPT.put(player.m_20148_(), now);
        }
    }

    /**
     * A player's answer: a path index takes the pending choice of the player's own sphere, told
     * back in chat; an index out of range or no pending choice changes nothing.
     */
    public static void choose(ServerPlayer player, int index) {
        if (index < 0 || index >= CHOICES.length) return;
        DysonSphereProgressSavedData data = DysonSphereProgressSavedData.get(player.m_9236_());
        if (data == null || !data.acceptPrimordialQiChoice(player.m_20148_().toString())) return;
        // The next pending choice may be offered at the next scan.
        LAST_PROMPT.remove(player.m_20148_());
        player.m_213846_(Component.m_237115_("gui.dysoncubeproject.primordial_qi.choice_" + CHOICES[index]));
    }

    /** Up to five digits as they are; more as five significant digits and an exponent (1234567 gives 1.2346E6). */
    static String displayCount(BigInteger count) {
        String raw = count.toString();
        if (raw.length() <= 5) return raw;
        BigDecimal value = new BigDecimal(count).round(new MathContext(5, RoundingMode.HALF_UP)).stripTrailingZeros();
        int exponent = value.precision() - value.scale() - 1;
        return value.movePointLeft(exponent).toPlainString() + "E" + exponent;
    }
}
