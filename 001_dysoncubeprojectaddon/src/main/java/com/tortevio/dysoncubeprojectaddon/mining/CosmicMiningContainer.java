/*
 * Server-side container behind the cosmic mining hub screen, which turns client input into tile
 * changes and pushes state snapshots back. Button ids arrive through func_75140_a. Text commands
 * arrive through handleCommand and are honoured only when they carry this container's random token
 * and window id. sendView builds a full NBT snapshot of the tile after every handled input and on
 * every fifth tick, and sends it as a tile update packet only when it differs from the last one.
 * While the AE2 panel is open, a second view of export rules is built and sent through
 * MiningPowerNetwork. Revision counters tie index-based commands to the lists the client was last
 * shown.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.world.DysonSphereEnergyAccount;

import cpw.mods.fml.common.Loader;

import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import sonar.fluxnetworks.api.energy.BigNumber;

final class CosmicMiningContainer extends Container {
    /**
     * Button ids handled by func_75140_a; any other id returns false.
     */
    static final int TOGGLE = 0;
    static final int NEXT_TARGET = 1;
    static final int PREVIOUS_TIER = 2;
    static final int NEXT_TIER = 3;
    static final int NEXT_ENERGY_SOURCE = 6;

    final CosmicMiningHubTile tile;
    private final EntityPlayer player;
    /**
     * Random value between 1 and Integer.MAX_VALUE - 1 that is sent in every view and must come
     * back in each Request, so commands meant for another container instance are ignored.
     */
    private final int token = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
    private NBTTagCompound lastView, lastAE2View;
    private int ticks;
    /**
     * Sign records the last outcome: positive values count consecutive successes, negative values
     * count consecutive failures. Because the value changes on every attempt, the snapshot always
     * differs and is resent, even when the same result repeats.
     */
    private int powerReply, massReply;
    /**
     * Warehouse ids in the order last sent; itemRevision increases whenever this list changes, and
     * a withdrawal naming another revision is refused.
     */
    private List<String> itemIds = Collections.emptyList();
    private int itemRevision;
    private boolean ae2Open;
    private boolean refreshTargets;
    // Far in the past so the first refresh request is accepted.
    private int lastAE2Refresh = Integer.MIN_VALUE >> 1;
    /**
     * Same scheme for the AE2 panel: row and cell commands must name this revision, so a row or
     * target index from an older list is rejected.
     */
    private int ae2Revision;
    private List<List<String>> ae2Rows = Collections.emptyList();
    private List<String> ae2Targets = Collections.emptyList();
    /**
     * Cached resource preview for the targeted planet, recomputed only when the planet changes.
     */
    private String ae2PreviewPlanet;
    private List<PlanetaryResource.Output> ae2Preview = Collections.emptyList();

    CosmicMiningContainer(CosmicMiningHubTile tile, InventoryPlayer inventory) {
        this.tile = tile;
        player = inventory.field_70458_d;
    }

    @Override public boolean func_75145_c(EntityPlayer viewer) {
        // Only the player who opened the container qualifies; the client checks just the tile's
        // func_145837_r flag, while the server asks tile.canUse.
        return viewer == player && (viewer.field_70170_p.field_72995_K ? ! tile.func_145837_r() : tile.canUse(viewer));
    }

    @Override public boolean func_75140_a(EntityPlayer viewer, int action) {
        if(viewer.field_70170_p.field_72995_K || ! func_75145_c(viewer)) return false;
        MiningTargetData target = tile.target();
        // With no target yet, tier stepping and the first selection start from SINGLE_PLANET.
        MiningStarTier tier = target == null ? MiningStarTier.SINGLE_PLANET : target.tier();
        boolean changed;
        switch(action) {
            case TOGGLE:
                // Toggling with no target first tries to pick one at the current tier, and does
                // nothing if that fails.
                if(target == null && ! tile.selectTarget(tier)) return false;
                tile.setRunning(! tile.isRunning());
                changed = true;
                break;
            case NEXT_TARGET:
                changed = tile.selectTarget(tier);
                break;
            case PREVIOUS_TIER:
                // Example: at level 3 this selects a level 2 target; at level 1 there is no lower
                // tier and nothing changes.
                changed = tier.level() > 1 && tile.selectTarget(MiningStarTier.byLevel(tier.level() - 1));
                break;
            case NEXT_TIER:
                // Levels are compared against the number of tiers, so with four tiers a level 4
                // target cannot step up.
                changed = tier.level() < MiningStarTier.values().length &&
                    tile.selectTarget(MiningStarTier.byLevel(tier.level() + 1));
                break;
            case NEXT_ENERGY_SOURCE:
                changed = tile.cycleEnergySource();
                break;
            default:
                return false;
        }
        // The snapshot is refreshed even when the action changed nothing.
        sendView();
        return changed;
    }

    // Commands: "a:" AE2 export settings, "x:" warehouse withdrawal, "m:" custom mass, anything else laser power.
    void handleCommand(EntityPlayerMP viewer, MiningPowerNetwork.Request request) {
        // A stale token, another window id or a viewer who may no longer use the tile drops the
        // command silently.
        if(request.token != token || request.window != field_75152_c || ! func_75145_c(viewer)) return;
        // AE2 commands are dispatched before the 130-character cap, so that cap applies only to
        // the other commands.
        if(request.command.startsWith("a:")) {
            setAE2(request.command);
            return;
        }
        if(request.command.length() > 130) return;
        if(request.command.startsWith("x:")) {
            // The -1 limit keeps trailing empty fields, so "x:3:" yields three parts and then
            // fails the number parse.
            String[] parts = request.command.split(":", -1);
            if(parts.length != 3) return;
            int revision, slot;
            try {
                revision = Integer.parseInt(parts[1]);
                slot = Integer.parseInt(parts[2]);
            } catch(NumberFormatException ignored) {
                return;
            }
            // The slot indexes itemIds as last sent; after any warehouse change the client must
            // resend with the new revision.
            if(revision != itemRevision || slot < 0 || slot >= itemIds.size()) return;
            ItemStack extracted = tile.withdrawWarehouseItem(itemIds.get(slot));
            if(extracted != null) {
                viewer.field_71071_by.func_70441_a(extracted);
                // Whatever the inventory insert leaves in the stack is dropped at the player
                // rather than lost.
                if(extracted.field_77994_a > 0) viewer.func_71019_a(extracted, false);
                // Pushes the player's inventory changes to the client right away.
                viewer.field_71069_bz.func_75142_b();
            }
            sendView();
            return;
        }
        if(request.command.startsWith("m:")) {
            boolean applied = tile.setCustomMass(request.command.substring(2));
            // Example: 3 followed by a failure gives -1, a second failure gives -2, and then a
            // success gives 1.
            massReply = applied ? Math.max(0, massReply) + 1 : Math.min(0, massReply) - 1;
            sendView();
            return;
        }
        try {
            // Any other command is read as a laser power value; an invalid value throws
            // IllegalArgumentException and is counted as a failure.
            tile.laserPower().setInput(request.command);
            tile.func_70296_d();
            powerReply = powerReply < 0 ? 1 : powerReply + 1;
        } catch(IllegalArgumentException ignored) {
            powerReply = powerReply > 0 ? -1 : powerReply - 1;
        }
        sendView();
    }

    /**
     * Handles the "a:" formats open, close, refresh, all:kind:0|1:limit,
     * rule:kind:row:revision:0|1:limit, reset:kind:row:revision and cell:kind:row:revision:index.
     */
    private void setAE2(String command) {
        String[] parts = command.split(":", -1);
        if(parts.length < 2) return;
        if("open".equals(parts[1])) {
            if(parts.length != 2 || ae2Open) return;
            ae2Open = true;
            // Forces the next AE2 view to reload export targets and to be sent even if unchanged.
            refreshTargets = true;
            sendView();
            return;
        }
        if("close".equals(parts[1])) {
            if(parts.length != 2 || ! ae2Open) return;
            ae2Open = false;
            // Clearing the cached view makes the next open send a full AE2 view again.
            lastAE2View = null;
            sendView();
            return;
        }
        if("refresh".equals(parts[1])) {
            // ticks advances once per func_75142_b call, so refreshes are accepted at most once
            // every 10 calls.
            if(parts.length != 2 || ! ae2Open || ticks - lastAE2Refresh < 10) return;
            lastAE2Refresh = ticks;
            refreshTargets = true;
            sendView();
            return;
        }
        // Rule edits need the panel open, export available and a kind field.
        if(! ae2Open || ! tile.ae2ExportAvailable() || parts.length < 3) return;
        try {
            int kind = Integer.parseInt(parts[2]);
            // kind must fall between 0 and MiningAE2Rules.FLUID.
            if(kind < 0 || kind > MiningAE2Rules.FLUID) return;
            MiningAE2Rules rules = tile.meExports();
            boolean changed = false;
            if("all".equals(parts[1]) && parts.length == 5 && ("0".equals(parts[3]) || "1".equals(parts[3])) &&
                MiningAE2Rules.validLimit(parts[4])) {
                List<Map<String, ItemStack>> resources = ae2Sources();
                // A fluid kind covers only the fluid list; any other kind covers every list from
                // MINED to PROCESSED.
                int first = kind == MiningAE2Rules.FLUID ? kind : MiningAE2Rules.MINED;
                int last = kind == MiningAE2Rules.FLUID ? kind : MiningAE2Rules.PROCESSED;
                // All affected lists are checked before anything is configured, so an oversized
                // list rejects the whole bulk change rather than applying part of it.
                for(int i = first; i <= last; i++) if(resources.get(i).size() > MiningAE2Rules.MAX_ROWS) return;
                for(int i = first; i <= last; i++) for(String id : resources.get(i).keySet()) {
                    changed |= rules.configure(i, id, "1".equals(parts[3]), parts[4]);
                }
            } else if(parts.length >= 5 && ae2Rows.size() == 3) {
                int row = Integer.parseInt(parts[3]);
                if(ae2Revision != Integer.parseInt(parts[4]) || row < 0 || row >= ae2Rows.get(kind).size()) return;
                String id = ae2Rows.get(kind).get(row);
                switch(parts[1]) {
                    case "rule":
                        // Breaks unless there are exactly seven fields and the enabled flag is "0"
                        // or "1".
                        if(parts.length != 7 || ! "0".equals(parts[5]) && ! "1".equals(parts[5])) break;
                        changed = rules.configure(kind, id, "1".equals(parts[5]), parts[6]);
                        break;
                    case "reset":
                        if(parts.length == 5) changed = rules.reset(kind, id);
                        break;
                    case "cell":
                        if(parts.length != 6) return;
                        int index = Integer.parseInt(parts[5]);
                        // Index -1 unbinds the row by binding an empty target.
                        if(index == -1) changed = rules.bind(kind, id, "");
                        else if(index >= 0 && index < ae2Targets.size()) {
                            // The tile may return null to refuse the target, and then the rule is
                            // left unbound.
                            String target = tile.bindAE2ExportTarget(kind, ae2Targets.get(index));
                            if(target != null) changed = rules.bind(kind, id, target);
                        }
                        break;
                    default:
                        // An unknown sub-command returns without sending a view.
                        return;
                }
            }
            if(changed) tile.func_70296_d();
            sendView();
        } catch(NumberFormatException ignored) {
        }
    }

    /**
     * Builds one insertion-ordered map per kind from three sources: preview outputs of the current
     * planet, then captured sources, then ids that already have rules. A later put for an existing
     * id replaces its stack but keeps its position. Fluid rows carry a null stack.
     */
    private List<Map<String, ItemStack>> ae2Sources() {
        List<Map<String, ItemStack>> resources = Arrays.<Map<String, ItemStack>>asList(
            new LinkedHashMap<String, ItemStack>(), new LinkedHashMap<String, ItemStack>(),
            new LinkedHashMap<String, ItemStack>());
        MiningTargetData target = tile.target();
        String planet = target == null ? null : target.planet();
        if(! Objects.equals(ae2PreviewPlanet, planet)) {
            ae2Preview = planet == null ? Collections.<PlanetaryResource.Output>emptyList() : PlanetaryResource.preview(planet);
            ae2PreviewPlanet = planet;
        }
        for(PlanetaryResource.Output output : ae2Preview) {
            if(output.isFluid()) {
                String id = FluidRegistry.getFluidName(output.fluid.getFluid());
                if(id != null) resources.get(MiningAE2Rules.FLUID).put(id, null);
            } else {
                String id = AbsoluteMiningInventory.itemId(output.item);
                if(id != null) resources.get(MiningAE2Rules.MINED).put(id, output.item);
            }
        }
        for(MiningAE2Source entry : MiningAE2Source.capture(tile)) resources.get(entry.kind).put(entry.id, entry.item);
        for(int kind = 0; kind < 3; kind++) {
            Map<String, ItemStack> rows = resources.get(kind);
            for(String id : tile.meExports().rules(kind).keySet()) if(! rows.containsKey(id)) {
                // Rule-only item ids get a stack parsed from the id itself.
                rows.put(id, kind == MiningAE2Rules.FLUID ? null : AbsoluteMiningInventory.parseItem(id));
            }
        }
        return resources;
    }

    private NBTTagCompound ae2View() {
        NBTTagCompound view = new NBTTagCompound();
        view.func_74757_a("available", tile.ae2ExportAvailable());
        view.func_74757_a("connected", tile.ae2ExportConnected());
        List<Map<String, ItemStack>> resources = ae2Sources();
        List<List<String>> names = new ArrayList<List<String>>();
        List<String> targetIds = new ArrayList<String>();
        // refreshTargets is passed on so the tile can reload its target list when asked.
        NBTTagList candidates = tile.ae2ExportTargets(refreshTargets);
        NBTTagList targets = new NBTTagList();
        // At most 4096 targets are sent, and targetIds keeps the same order so a cell index maps
        // back to its id.
        for(int i = 0; i < Math.min(4096, candidates.func_74745_c()); i++) {
            NBTTagCompound row = candidates.func_150305_b(i);
            targetIds.add(row.func_74779_i("id"));
            targets.func_74742_a(row);
        }
        view.func_74782_a("targets", targets);
        for(int kind = 0; kind < 3; kind++) {
            NBTTagList rows = new NBTTagList();
            List<String> ids = new ArrayList<String>();
            for(Map.Entry<String, ItemStack> entry : resources.get(kind).entrySet()) {
                NBTTagCompound row = new NBTTagCompound();
                String id = entry.getKey();
                row.func_74778_a("name", id);
                if(kind == MiningAE2Rules.FLUID) row.func_74778_a("fluid", id);
                if(entry.getValue() != null) {
                    ItemStack icon = entry.getValue().func_77946_l();
                    // The icon is a copy of the stack with its tag compound removed; the stack in
                    // the map is left as it is.
                    icon.func_77982_d(null);
                    row.func_74782_a("icon", icon.func_77955_b(new NBTTagCompound()));
                }
                MiningAE2Rules.Rule rule = tile.meExports().rule(kind, id);
                row.func_74757_a("enabled", rule != null && rule.enabled);
                row.func_74778_a("limit", rule == null ? "" : rule.limitText);
                row.func_74778_a("sent", rule == null ? "0" : rule.displaySent());
                row.func_74778_a("target", rule == null ? "" : rule.target());
                ids.add(id);
                rows.func_74742_a(row);
            }
            names.add(ids);
            view.func_74782_a("sources" + kind, rows);
        }
        // The revision increases only when the row ids or target ids differ from the last build,
        // so settings changes alone keep indexes valid.
        if(! names.equals(ae2Rows) || ! targetIds.equals(ae2Targets)) {
            ae2Rows = names;
            ae2Targets = targetIds;
            ae2Revision++;
        }
        view.func_74768_a("revision", ae2Revision);
        return view;
    }

    @Override public void func_75142_b() {
        super.func_75142_b();
        // Runs on every call; with the pre-increment the snapshot is rebuilt on calls 1, 6, 11 and
        // so on, so the first call already sends.
        if(++ticks % 5 == 1) sendView();
    }

    private void sendView() {
        // Only a server-side player can be sent packets; a client-side instance never builds
        // views.
        if(! (player instanceof EntityPlayerMP) || ! func_75145_c(player)) return;
        NBTTagCompound view = new NBTTagCompound();
        MiningTargetData target = tile.target();
        view.func_74768_a("window", field_75152_c);
        view.func_74768_a("token", token);
        view.func_74768_a("powerReply", powerReply);
        view.func_74768_a("massReply", massReply);
        view.func_74757_a("running", tile.isRunning());
        view.func_74757_a("select", tile.canSelectTarget());
        view.func_74778_a("power", tile.laserPower().inputText());
        view.func_74778_a("zeroCount", tile.laserPower().zeroCount());
        view.func_74778_a("efficiency", tile.laserPower().efficiencyPercent());
        view.func_74778_a("effective", CosmicMiningHubTile.formatQuantity(tile.laserPower().effectiveOutput()));
        DysonSphereProgressSavedData progress = DysonSphereProgressSavedData.get(tile.func_145831_w());
        List<String> sources = tile.energySources(progress);
        String source = tile.energySourceId(progress);
        DysonSphereEnergyAccount account = tile.energySource(progress);
        view.func_74768_a("sourceCount", sources.size());
        // One-based position of the active source, or 0 when the source is not in the list
        // (indexOf gives -1).
        view.func_74768_a("sourceIndex", sources.indexOf(source) + 1);
        view.func_74778_a("source", source);
        view.func_74778_a("energy", CosmicMiningHubTile.formatQuantity(account == null ? BigNumber.valueOf(0L) : account.totalStored()));
        MiningWarehouseView stock = tile.warehouseView();
        view.func_74778_a("items", CosmicMiningHubTile.formatQuantity(stock.total));
        view.func_74778_a("fluids", CosmicMiningHubTile.formatQuantity(tile.miningInventory().totalFluids()));
        view.func_74778_a("mana", CosmicMiningHubTile.formatQuantity(tile.storedMana()));
        view.func_74757_a("hasMana", Loader.isModLoaded("Botania"));
        BigNumber external = tile.getEnergyStored();
        int ports = 0;
        for(ForgeDirection direction : ForgeDirection.VALID_DIRECTIONS) {
            int x = tile.field_145851_c + direction.offsetX, y = tile.field_145848_d + direction.offsetY,
                z = tile.field_145849_e + direction.offsetZ;
            // Neighbour positions that fail the world's check are skipped before any tile entity
            // is looked up.
            if(! tile.func_145831_w().func_72899_e(x, y, z)) continue;
            TileEntity neighbor = tile.func_145831_w().func_147438_o(x, y, z);
            if(neighbor instanceof LaserEnergyInputPort && ! neighbor.func_145837_r()) {
                external.add(((LaserEnergyInputPort) neighbor).getEnergyStored());
                ports++;
            }
        }
        view.func_74768_a("ports", ports);
        view.func_74778_a("external", CosmicMiningHubTile.formatQuantity(
            external.multiplySmallInteger(Math.max(1, Config.rfPerEu))));
        if(! itemIds.equals(stock.ids)) {
            itemIds = stock.ids;
            itemRevision++;
        }
        view.func_74768_a("itemRevision", itemRevision);
        // Item slots are flattened into numbered keys item0, itemAmount0 and so on, matching the
        // order of itemIds.
        for(int slot = 0; slot < stock.ids.size(); slot++) {
            view.func_74782_a("item" + slot, stock.icons.get(slot).func_77955_b(new NBTTagCompound()));
            view.func_74778_a("itemAmount" + slot, stock.amounts.get(slot));
        }
        FluidStack fluid = tile.miningInventory().fluidStack(0);
        if(fluid != null) {
            view.func_74778_a("fluid", fluid.getFluid().getName());
            view.func_74778_a("fluidAmount", CosmicMiningHubTile.formatQuantity(
                tile.miningInventory().fluidAmount(fluid.getFluid().getName())));
        }
        if(target != null) {
            view.func_74768_a("tier", target.tier().level());
            view.func_74778_a("planet", target.planet());
            view.func_74778_a("mass", CosmicMiningHubTile.formatQuantity(target.remainingMass()));
            view.func_74778_a("initial", CosmicMiningHubTile.formatQuantity(target.initialMass()));
            view.func_74778_a("remainingPercent", target.remainingPercent());
            if(target.tier() == MiningStarTier.STAR_END) {
                view.func_74757_a("customMass", tile.canSetCustomMass());
                view.func_74778_a("earthMass", target.initialEarthMass());
            }
            view.func_74780_a("remaining", target.remainingFraction(MathContext.DECIMAL64));
            view.func_74757_a("depleted", target.depleted());
            view.func_74757_a("powered", tile.hasWorkEnergy());
        }
        view.func_74757_a("ae2Available", tile.ae2ExportAvailable());
        view.func_74757_a("ae2Open", ae2Open);
        // The packet goes out only when some field changed since the last snapshot sent.
        if(! view.equals(lastView)) {
            lastView = view;
            ((EntityPlayerMP) player).field_71135_a.func_147359_a(new S35PacketUpdateTileEntity(
                tile.field_145851_c, tile.field_145848_d, tile.field_145849_e, 0, view));
        }
        if(ae2Open) {
            NBTTagCompound settings = ae2View();
            // The AE2 view is sent when it changed or when a target refresh was requested, even if
            // unchanged.
            if(refreshTargets || ! settings.equals(lastAE2View)) {
                lastAE2View = settings;
                MiningPowerNetwork.sendAE2((EntityPlayerMP) player, field_75152_c, token, settings);
            }
            // The refresh request applies to one view only.
            refreshTargets = false;
        }
    }
}
