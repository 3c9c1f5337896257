/*
 * Controller hub that links one capture hub and one processing hub and lends them its energy and
 * running state. Each link is a Member record of position and identity. member() re-resolves the
 * live tile on every call and accepts it only while it has the right class, is still bound back
 * here, may be coordinated under the owner rules and is active. Players drive it through act:
 * discover cycles through nearby eligible hubs, clear drops links, and higher action numbers are
 * forwarded to a member's own act. Links and the assembled flag are saved except in item saves.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

public final class BiologicalJointControllerTile extends BiologicalHubTile {

    private Member captureLink,processorLink;

    /**
     * discover sets this to true, and clear or clearMember keep it true only while at least one
     * link remains.
     */
    private boolean assembled;

    @Override
    String type() {
        return "biological_joint_controller";
    }

    BiologicalCatchHubTile capture() {
        return (BiologicalCatchHubTile)member(captureLink,BiologicalCatchHubTile.class);
    }

    BiologicalProcessingHubTile processor() {
        return (BiologicalProcessingHubTile)member(processorLink,BiologicalProcessingHubTile.class);
    }

    private BiologicalHubTile member(Member expected,Class<? extends BiologicalHubTile> type) {
        if (expected == null || field_145850_b == null) return null;
        BiologicalHubTile candidate = BiologicalModule.tileAt(field_145850_b,
                expected.x,expected.y,expected.z);
        return type.isInstance(candidate) && expected.matches(candidate)
                && candidate.boundTo(this) && canCoordinate(candidate) && candidate.isActive() ? candidate
                : null;
    }

    boolean operates(BiologicalHubTile source) {
        // A catch hub is compared against the capture link; any other source is compared against
        // the processor link.
        return assembled && running && isActive() && source != null
                && (source instanceof BiologicalCatchHubTile ? source == capture() : source == processor());
    }

    // cycles to the next eligible hub nearby, starting after the currently linked one
    private boolean discover(EntityPlayer player,boolean capture) {
        Member previous = capture ? captureLink : processorLink;
        List<BiologicalHubTile> candidates = new ArrayList<BiologicalHubTile>();
        int selected = -1;
        for (TileEntity candidate : BiologicalJointStructure.nearbyLoaded(field_145850_b,
                field_145851_c,field_145848_d,field_145849_e)) {
            if (capture ? !(candidate instanceof BiologicalCatchHubTile)
                    : !(candidate instanceof BiologicalProcessingHubTile)) continue;
            BiologicalHubTile hub = (BiologicalHubTile)candidate;
            if (!hub.isActive() || !hub.authorized(player) || !canCoordinate(hub)
                    || (hub.bound() && !hub.boundTo(this))) continue;
            // Records the index of the currently linked hub among the eligible candidates, in
            // iteration order.
            if (previous != null && previous.matches(hub)) selected = candidates.size();
            candidates.add(hub);
        }
        if (candidates.isEmpty()) return false;
        // The next candidate wraps around. With three candidates and the current link at index 2,
        // index 0 is chosen; with no current link, selected stays -1 and index 0 is chosen.
        BiologicalHubTile next = candidates.get((selected + 1) % candidates.size());
        // The old link is cleared before binding the new one. When the only candidate is the
        // current hub, it is simply re-bound.
        clear(player,capture);
        next.bindController(this);
        if (capture) captureLink = new Member(next);
        else processorLink = new Member(next);
        assembled = true;
        func_70296_d();
        return true;
    }

    private boolean clear(EntityPlayer player,boolean capture) {
        BiologicalHubTile member = capture ? capture() : processor();
        // The old member is unbound only if the player is authorized on it, but the link here is
        // dropped either way.
        if (member != null && member.authorized(player)) member.bindController(null);
        boolean changed = capture ? captureLink != null : processorLink != null;
        if (capture) captureLink = null;
        else processorLink = null;
        assembled = captureLink != null || processorLink != null;
        func_70296_d();
        return changed;
    }

    void clearMember(BiologicalHubTile member) {
        // Hubs no longer bound to this controller are ignored.
        if (!member.boundTo(this)) return;
        if (captureLink != null && captureLink.matches(member)) captureLink = null;
        if (processorLink != null && processorLink.matches(member)) processorLink = null;
        assembled = captureLink != null || processorLink != null;
        func_70296_d();
    }

    // actions: 8/9 discover capture/processor, 10/11 unlink capture/processor, 12 unlink both,
    // 16..31 forwarded to the capture hub, 32 and above forwarded to the processor hub
    @Override
    boolean act(EntityPlayer player,int action) {
        // Every action first needs a usable and active controller.
        if (!canUse(player) || !isActive()) return false;
        switch (action) {
            case BiologicalContainer.FIND_CAPTURE:
                return discover(player,true);
            case BiologicalContainer.FIND_PROCESSOR:
                return discover(player,false);
            case BiologicalContainer.CLEAR_CAPTURE:
                return clear(player,true);
            case BiologicalContainer.CLEAR_PROCESSOR:
                return clear(player,false);
            case BiologicalContainer.DISASSEMBLE: {
                // Both clears always run, and the result is true if either had a link.
                boolean capture = clear(player,true);
                return clear(player,false) || capture;
            }
            default:
                if (action >= BiologicalContainer.MEMBER_CAPTURE) {
                    boolean capture = action < BiologicalContainer.MEMBER_PROCESSOR;
                    BiologicalHubTile member = capture ? capture() : processor();
                    // The member action is the offset from its band's base constant, so
                    // MEMBER_CAPTURE plus TAKE runs TAKE on the capture hub.
                    int memberAction = action - (capture ? BiologicalContainer.MEMBER_CAPTURE : BiologicalContainer.MEMBER_PROCESSOR);
                    return member != null && member.authorized(player) && member.act(player,memberAction);
                }
                // TOGGLE is the only base action the controller passes to super.act for itself.
                return action == BiologicalContainer.TOGGLE && super.act(player,action);
        }
    }

    @Override
    void writeExtra(NBTTagCompound tag,boolean item) {
        if (item) return;
        tag.func_74757_a("assembled",assembled);
        if (captureLink != null) tag.func_74782_a("capture",captureLink.save());
        if (processorLink != null) tag.func_74782_a("processor",processorLink.save());
    }

    @Override
    void readExtra(NBTTagCompound tag) {
        assembled = tag.func_74767_n("assembled");
        // A missing compound has no member id, so the link reads as null.
        captureLink = Member.read(tag.func_74775_l("capture"));
        processorLink = Member.read(tag.func_74775_l("processor"));
    }

    static final class Member {

        final int x,y,z;

        final UUID identity;

        Member(BiologicalHubTile hub) {
            this(hub.field_145851_c,hub.field_145848_d,hub.field_145849_e,hub.identity);
        }

        private Member(int x,int y,int z,UUID identity) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.identity = identity;
        }

        boolean matches(BiologicalHubTile hub) {
            // Both the identity and the coordinates must match.
            return hub != null && identity.equals(hub.identity) && x == hub.field_145851_c
                    && y == hub.field_145848_d && z == hub.field_145849_e;
        }

        NBTTagCompound save() {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("x",x);
            tag.func_74768_a("y",y);
            tag.func_74768_a("z",z);
            BiologicalHubTile.writeId(tag,"member",identity);
            return tag;
        }

        static Member read(NBTTagCompound tag) {
            UUID identity = BiologicalHubTile.readId(tag,"member");
            return identity == null ? null : new Member(tag.func_74762_e("x"),tag.func_74762_e("y"),
                    tag.func_74762_e("z"),identity);
        }

    }

}
