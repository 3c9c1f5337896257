/*
 * Server-side container for the Dyson hub. It periodically serialises the hub's sphere state and
 * cosmic heart state into an NBT view and sends it to its own player, and it handles the source
 * and annihilation button ids. It also reassembles a chunked reward plan sent from the client
 * screen. The client copy only checks that the tile is still valid; the screen reads the view off
 * the tile. A random token, placed in each view, binds plan parts to this container instance.
 */
package com.tortevio.dysoncubeprojectaddon.hub;

import com.buuz135.dysoncubeproject.world.DysonSphereStructure;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialLifecycle;
import com.tortevio.dysoncubeprojectaddon.celestial.CelestialProgress;
import com.tortevio.dysoncubeprojectaddon.celestial.CosmicHeart;

import java.math.BigInteger;
import java.security.SecureRandom;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.util.ChatComponentTranslation;

import sonar.fluxnetworks.api.energy.BigNumber;

final class DysonHubContainer extends Container {
    static final int NEXT_SOURCE = 0;
    static final int TOGGLE_ANNIHILATION = 1;

    final DysonHubTile tile;
    private final EntityPlayer player;
    private NBTTagCompound lastView;
    private int ticks;
    /**
     * A new token for each container, so plan parts built for an earlier window are rejected.
     */
    private final long rewardToken = new SecureRandom().nextLong();
    private final StringBuilder rewardPlan = new StringBuilder();
    private long planRevision;

    DysonHubContainer(DysonHubTile tile, EntityPlayer player) {
        this.tile = tile;
        this.player = player;
        // The client starts with an empty view, so the screens read defaults until the first
        // packet arrives.
        if (player.field_70170_p.field_72995_K) tile.view = new NBTTagCompound();
    }

    @Override public boolean func_75145_c(EntityPlayer player) {
        return player == this.player && (player.field_70170_p.field_72995_K ? !tile.func_145837_r()
                : tile.canUse(player));
    }

    @Override public boolean func_75140_a(EntityPlayer player, int id) {
        // Runs only on the server and only for the owning player while this container is still
        // open.
        if (player.field_70170_p.field_72995_K || player.field_71070_bA != this || !func_75145_c(player)) return false;
        if (id == NEXT_SOURCE) tile.cycleSource();
        else if (id != TOGGLE_ANNIHILATION || !tile.toggleAnnihilation()) return false;
        sendView();
        return true;
    }

    @Override public void func_75142_b() {
        super.func_75142_b();
        // Sends on calls 1, 6, 11 and so on, so the first sync is immediate; sendView also skips
        // sending if nothing changed.
        if (++ticks % 5 == 1) sendView();
    }

    void receiveRewardPart(EntityPlayerMP sender, CosmicHeartNetwork.PlanPart part) {
        if (sender.field_71070_bA != this || sender != player || !func_75145_c(sender)
                || part.window != field_75152_c || part.token != rewardToken) return;
        CosmicHeart heart = CosmicHeart.get(sender.field_70170_p);
        // When the heart is not complete or the revision is stale, any partial plan is discarded.
        if (!heart.complete() || part.revision != heart.revision()) { rewardPlan.setLength(0); return; }
        // Parts must arrive in order; any gap, revision change or oversized plan drops the buffer.
        if (part.offset == 0) { rewardPlan.setLength(0); planRevision = part.revision; }
        // Parts must be contiguous: offset must equal the buffered length, and the total length is
        // capped at MAX_INPUT per rule plus 6.
        if (planRevision != part.revision || part.offset != rewardPlan.length()
                || part.plan.length() + rewardPlan.length() > CosmicHeart.MAX_INPUT * CosmicHeart.Rule.values().length + 6) {
            rewardPlan.setLength(0);
            return;
        }
        rewardPlan.append(part.plan);
        if (!part.last) return;
        // The batch text is read before settle runs, and that value is what the confirmation
        // message reports.
        String batch = CosmicHeart.display(heart.batch());
        // A null result means the plan was rejected; either way the buffer is cleared and a fresh
        // view is pushed.
        BigInteger[] reward = heart.settle(tile.progress(), part.revision, rewardPlan.toString());
        rewardPlan.setLength(0);
        sender.func_145747_a(reward == null
                ? new ChatComponentTranslation("message.dysoncubeproject.cosmic_heart.reward_invalid")
                : new ChatComponentTranslation("message.dysoncubeproject.cosmic_heart.reward_batch_saved",
                batch, CosmicHeart.display(heart.plannedTotal())));
        sendView();
    }

    private void sendView() {
        if (!(player instanceof EntityPlayerMP) || !func_75145_c(player)) return;
        String source = tile.sourceId();
        DysonSphereStructure sphere = tile.progress().getSphere(source);
        // With no sphere for the selected source, nothing is sent and the client keeps its
        // previous view.
        if (sphere == null) return;
        CelestialProgress progress = CelestialLifecycle.readSphere(sphere);
        BigNumber generated = CelestialLifecycle.generatedPower(sphere);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74768_a("window", field_75152_c);
        tag.func_74778_a("source", trim(source));
        tag.func_74778_a("star", trim(progress.getCurrentStar().serializeToString()));
        tag.func_74778_a("wrapped", trim(progress.getTotalWrapped().toString()));
        tag.func_74778_a("beams", progress(progress.getBeams(), progress.getRequiredBeams()));
        tag.func_74778_a("sails", progress(progress.getSails(), progress.getRequiredSails()));
        tag.func_74778_a("generated", generated == null ? "0" : trim(generated.toDisplayString()));
        tag.func_74778_a("stored", trim(tile.storedRf().toDisplayString()));
        tag.func_74757_a("hasAntimatter", progress.getCurrentStar().isAntimatter());
        tag.func_74757_a("canToggle", tile.isPersonalSource() && progress.getCurrentStar().isAntimatter());
        tag.func_74757_a("annihilation", progress.isAnnihilation());
        tag.func_74778_a("progress", progress.annihilationPercent().stripTrailingZeros().toEngineeringString());
        tag.func_74778_a("annihilationOutput", trim(progress.getAnnihilationOutput().toDisplayString()));
        CosmicHeart heart = CosmicHeart.get(player.field_70170_p);
        // A one-element array lets the lambda add pendingHearts across every sphere.
        BigInteger[] queued = {BigInteger.ZERO};
        tile.progress().forEachSphere((id, entry) -> queued[0] = queued[0]
                .add(CelestialLifecycle.readSphere(entry).pendingHearts()));
        tag.func_74757_a("heartActive", heart.active());
        tag.func_74757_a("heartComplete", heart.complete());
        tag.func_74780_a("heartProgress", heart.progress().doubleValue());
        tag.func_74772_a("heartRevision", heart.revision());
        tag.func_74772_a("rewardToken", rewardToken);
        tag.func_74778_a("heartBatch", trim(CosmicHeart.display(heart.batch())));
        tag.func_74778_a("heartQueued", trim(CosmicHeart.display(queued[0])));
        tag.func_74778_a("heartBeams", heartProgress(heart.beams(), heart.requiredBeams()));
        tag.func_74778_a("heartSails", heartProgress(heart.sails(), heart.requiredSails()));
        for (CosmicHeart.Rule rule : CosmicHeart.Rule.values()) {
            tag.func_74778_a("heartRule" + rule.ordinal(), trim(CosmicHeart.display(heart.applied(rule))));
        }
        // Compares contents with the last tag sent, so unchanged state produces no packet.
        if (tag.equals(lastView)) return;
        lastView = tag;
        ((EntityPlayerMP) player).field_71135_a.func_147359_a(
                new S35PacketUpdateTileEntity(tile.field_145851_c, tile.field_145848_d, tile.field_145849_e,
                        0, tag));
    }

    private static String progress(java.math.BigInteger value, java.math.BigInteger required) {
        return trim(value.toString()) + " / " + trim(required.toString());
    }
    private static String heartProgress(java.math.BigInteger value, java.math.BigInteger required) {
        return trim(CosmicHeart.display(value)) + " / " + trim(CosmicHeart.display(required));
    }
    private static String trim(String value) {
        // Caps strings at 240 characters; a 300-character value becomes its first 237 characters
        // plus "...".
        return value.length() <= 240 ? value : value.substring(0, 237) + "...";
    }
}
