/*
 * Shows the latest snapshot packet and rebuilds a Row list from its item, fluid and lightning
 * strings each time a snapshot arrives, either whole or once snapshotState has put it together
 * from parts. Buttons and the laser box send action packets through send, each tagged with a
 * request id from snapshotState.beginRequest. The tick sends a refresh every 20 ticks carrying
 * refreshRequest instead. The left column draws planet, laser and energy lines, and the right list
 * draws up to nine rows from the scroll offset. Clicking an item row asks for one stack of it.
 * updateButtons runs from both updateData and init, and does nothing until init has made the
 * buttons.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.DysonCubeProject;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundCosmicMiningHubSnapshotPartPacket;
import com.tortevio.dysoncubeprojectaddon.network.ClientboundOpenCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.network.ServerboundCosmicMiningHubPacket;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetType;
import com.tortevio.dysoncubeprojectaddon.overhaul.mining.PlanetaryLightning;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

/**
 * The cosmic mining hub's screen: the target planet and how much of it is left, the laser, the
 * energy source, and the stored output, whose items can be taken a stack at a time. Every action
 * and a refresh every 20 ticks go to the server, which answers with a new snapshot in parts.
 */
public final class CosmicMiningHubScreen extends Screen {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 250;
    private static final int LIST_X = 214;
    private static final int LIST_Y = 30;
    private static final int ROW_HEIGHT = 20;
    /**
     * The list area is VISIBLE_ROWS * ROW_HEIGHT = 180 pixels tall; drawing, click hit-testing and
     * scroll clamping all use this size.
     */
    private static final int VISIBLE_ROWS = 9;

    /**
     * Keeps the partial-snapshot assembly and the request ids; it is handed on to the AE2 export
     * screen so both screens use one sequence.
     */
    private final CosmicMiningHubSnapshotClientState snapshotState;
    private final List<Row> rows = new ArrayList<>();
    private ClientboundOpenCosmicMiningHubPacket packet;
    private int left;
    private int top;
    private int scroll;
    private int refreshTicks;
    private Button runButton;
    private Button targetButton;
    private Button oreModeButton;
    private EditBox laserBox;

    /** Takes over the state that gathered the opening snapshot, so later parts continue from it. */
    public CosmicMiningHubScreen(CosmicMiningHubSnapshotClientState snapshotState,
                                 ClientboundOpenCosmicMiningHubPacket packet) {
        super(Component.m_237115_("gui.dysoncubeproject.cosmic_mining.title"));
        this.snapshotState = snapshotState;
        // Sets packet before init runs, because init reads packet.laserPower; updateButtons
        // returns early here since no buttons exist yet.
        updateData(packet);
    }

    public long getBlockPos() {
        return packet.blockPos;
    }

    /** Shared with the AE2 export screen opened from here. */
    public CosmicMiningHubSnapshotClientState getSnapshotState() {
        return snapshotState;
    }

    public void acceptSnapshotPart(ClientboundCosmicMiningHubSnapshotPartPacket part) {
        // accept gives null until a full snapshot has been assembled, and only then is the view
        // replaced.
        ClientboundOpenCosmicMiningHubPacket snapshot = snapshotState.accept(part);
        if (snapshot != null) updateData(snapshot);
    }

    public void updateData(ClientboundOpenCosmicMiningHubPacket snapshot) {
        packet = snapshot;
        // Rows are rebuilt from scratch in a fixed order: items, then fluids, then lightning
        // tiers.
        rows.clear();
        for (String entry : split(snapshot.itemAmounts)) addRow(entry, false);
        for (String entry : split(snapshot.fluidAmounts)) addRow(entry, true);
        // A tier is listed while the target makes it or while some of it is stored.
        for (String entry : split(snapshot.lightningInventory)) {
            // For example "x,5" is always listed, while "x,0" is listed only when
            // resourceLightning contains x.
            if (!entry.endsWith(",0") || snapshot.resourceLightning.contains(entry.split(",", 2)[0])) {
                addRow(entry, false);
            }
        }
        // Keeps the scroll in range when the list shrinks: 12 rows allow offsets 0 to 3, and 9 or
        // fewer force 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - VISIBLE_ROWS));
        updateButtons();
    }

    /** An entry is "id,amount"; the amount keeps any commas of its own. */
    private void addRow(String entry, boolean fluid) {
        String[] fields = entry.split(",", 2);
        // An id that does not parse gives null, and that entry is dropped, as is an entry with no
        // comma.
        ResourceLocation id = ResourceLocation.m_135820_(fields[0]);
        if (id != null && fields.length == 2) rows.add(new Row(id, fields[1], fluid));
    }

    private static String[] split(String encoded) {
        // Null or blank input gives no entries instead of one empty entry.
        return encoded == null || encoded.isBlank() ? new String[0] : encoded.split(";");
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - WIDTH) / 2;
        top = (f_96544_ - HEIGHT) / 2;
        // The label is left empty here and set by updateButtons from the snapshot.
        runButton = m_142416_(DCPButton.create(left + 14, top + 150, 90, 20, Component.m_237119_(),
                button -> send("toggle_running", "")));
        targetButton = m_142416_(DCPButton.create(left + 110, top + 150, 90, 20,
                text("new_target"), button -> send("select_target", "")));
        laserBox = new EditBox(f_96547_, left + 14, top + 176, 130, 20, text("laser_power"));
        laserBox.m_94199_(96);
        laserBox.m_94153_(value -> value.matches("[0-9]*"));
        // The box is filled only when init runs; later snapshots do not overwrite what the player
        // is typing.
        laserBox.m_94144_(packet.laserPower);
        m_142416_(laserBox);
        m_142416_(DCPButton.create(left + 150, top + 176, 50, 20, text("set"),
                button -> send("set_laser_power", laserBox.m_94155_())));
        oreModeButton = m_142416_(DCPButton.create(left + 14, top + 202, 90, 20, Component.m_237119_(),
                button -> send("ore_mode", "")));
        m_142416_(DCPButton.create(left + 110, top + 202, 90, 20, text("energy_source"),
                button -> send("energy_source_next", "")));
        m_142416_(DCPButton.create(left + 14, top + 226, 186, 18, text("ae2_export"),
                button -> f_96541_.m_91152_(new CosmicMiningAE2Screen(this, packet))));
        updateButtons();
    }

    private void updateButtons() {
        // updateData can run before init has created the buttons, as it does from the constructor.
        if (runButton == null) return;
        runButton.m_93666_(text(packet.running ? "stop" : "start"));
        // Start/stop is usable only with a target; target selection and ore mode follow flags in
        // the snapshot.
        runButton.f_93623_ = !packet.planetId.isEmpty();
        targetButton.f_93623_ = packet.canSelectTarget;
        oreModeButton.m_93666_(text("ore_mode." + packet.oreMode));
        oreModeButton.f_93623_ = packet.gregTechAvailable;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Counts from zero, so the first refresh goes out on the twentieth tick after opening and
        // then every 20 ticks.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            // The periodic refresh takes its id from refreshRequest, while player actions take
            // theirs from beginRequest through the two-argument send.
            send("refresh", "", snapshotState.refreshRequest());
        }
    }

    private void send(String action, String value) {
        send(action, value, snapshotState.beginRequest());
    }

    private void send(String action, String value, long requestId) {
        DysonCubeProject.sendToServer(new ServerboundCosmicMiningHubPacket(
                packet.blockPos, action, value, -1, "", requestId));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DCPUiTheme.drawBackdrop(graphics, f_96543_, f_96544_);
        DCPUiTheme.drawPanel(graphics, left, top, WIDTH, HEIGHT);
        DCPUiTheme.drawFitted(graphics, f_96547_, m_96636_(), left + 14, top + 10, WIDTH - 28, DCPUiTheme.CYAN);
        int y = top + 30;
        line(graphics, text("planet", planetName()), y, DCPUiTheme.TEXT);
        // Category, mass and remaining share are drawn only when a target is set; the status and
        // later lines keep their places either way.
        if (!packet.planetId.isEmpty()) {
            line(graphics, Component.m_237115_("gui.dysoncubeproject.planet_category." + packet.planetCategory), y + 12,
                    DCPUiTheme.TEXT_MUTED);
            line(graphics, text("mass", packet.planetMass), y + 24, DCPUiTheme.TEXT);
            line(graphics, text("remaining", packet.remainingPercent), y + 36, DCPUiTheme.TEXT);
        }
        line(graphics, text("status." + packet.status), y + 50, packet.running ? DCPUiTheme.GREEN : DCPUiTheme.GOLD);
        line(graphics, text("laser", packet.laserPower, packet.laserEfficiency), y + 64, DCPUiTheme.TEXT);
        line(graphics, text("energy", packet.availableEnergy, packet.workEnergy), y + 78, DCPUiTheme.TEXT);
        line(graphics, text("sphere", packet.energySphere.isEmpty() ? "-" : packet.energySphere), y + 92,
                DCPUiTheme.TEXT_MUTED);
        drawRows(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void line(GuiGraphics graphics, Component text, int y, int color) {
        DCPUiTheme.drawFitted(graphics, f_96547_, text, left + 14, y, 186, color);
    }

    /** A built-in planet under its own name is translated; other names are shown as they are. */
    private Component planetName() {
        if (packet.planetId.isEmpty()) return text("no_target");
        // A planet counts as built in only when its id, name and type are equal and the id matches
        // a PlanetType; a renamed planet therefore shows its own name as typed.
        boolean builtIn = packet.planetId.equals(packet.planetName) && packet.planetId.equals(packet.planetType)
                && java.util.Arrays.stream(PlanetType.values()).anyMatch(type -> type.id().equals(packet.planetId));
        return builtIn ? Component.m_237115_("gui.dysoncubeproject.planet." + packet.planetId)
                : Component.m_237113_(packet.planetName);
    }

    private void drawRows(GuiGraphics graphics) {
        DCPUiTheme.drawCard(graphics, left + LIST_X, top + LIST_Y - 4, WIDTH - LIST_X - 14,
                VISIBLE_ROWS * ROW_HEIGHT + 8, DCPUiTheme.BLUE);
        if (rows.isEmpty()) {
            DCPUiTheme.drawFitted(graphics, f_96547_, text("empty"), left + LIST_X + 8, top + LIST_Y + 4,
                    WIDTH - LIST_X - 30, DCPUiTheme.TEXT_MUTED);
            return;
        }
        // Draws rows scroll through scroll + 8, stopping early at the end of the list.
        for (int i = 0; i < VISIBLE_ROWS && scroll + i < rows.size(); i++) {
            Row row = rows.get(scroll + i);
            int rowY = top + LIST_Y + i * ROW_HEIGHT;
            // Tiers are checked first, since lightning rows come from the same item-style entries
            // and have no registry item.
            PlanetaryLightning.Tier tier = PlanetaryLightning.Tier.byId(row.id());
            Component name;
            if (tier != null) {
                renderLightningIcon(graphics, tier, left + LIST_X + 4, rowY);
                name = tier.displayName();
            } else if (row.fluid()) {
                // Fluid rows show the item that the fluid's m_6859_ gives as their icon, and the
                // raw id as their name.
                Fluid fluid = BuiltInRegistries.f_257020_.m_7745_(row.id());
                DCPUiTheme.drawItemIcon(graphics, f_96547_, new ItemStack(fluid.m_6859_()), left + LIST_X + 4, rowY);
                name = Component.m_237113_(row.id().toString());
            } else {
                ItemStack stack = DCPUiTheme.resolveItemStack(row.id());
                DCPUiTheme.drawItemIcon(graphics, f_96547_, stack, left + LIST_X + 4, rowY);
                // An id that resolves to an empty stack falls back to showing its raw id.
                name = stack.m_41619_() ? Component.m_237113_(row.id().toString()) : stack.m_41786_();
            }
            DCPUiTheme.drawFitted(graphics, f_96547_, name, left + LIST_X + 24, rowY + 4, 90, DCPUiTheme.TEXT);
            DCPUiTheme.drawRightFitted(graphics, f_96547_, Component.m_237113_(row.amount()),
                    left + WIDTH - 20, rowY + 4, 60, DCPUiTheme.GOLD, false);
        }
    }

    /** A lightning tier has no item, so its icon is a coloured square with the tier's initials. */
    public static void renderLightningIcon(GuiGraphics graphics, PlanetaryLightning.Tier tier, int x, int y) {
        boolean extreme = tier == PlanetaryLightning.Tier.EXTREME_HIGH_VOLTAGE;
        graphics.m_280509_(x, y, x + 16, y + 16, extreme ? 0xFF8E5BFF : 0xFF3FA9F5);
        // "EHV" marks the extreme tier and "HV" marks every other tier.
        graphics.m_280056_(net.minecraft.client.Minecraft.m_91087_().f_91062_, extreme ? "EHV" : "HV",
                x + 1, y + 4, 0xFFFFFFFF, false);
    }

    /** A click on a stored item takes one stack of it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int x = (int) mouseX - left - LIST_X;
        int y = (int) mouseY - top - LIST_Y;
        // Hit-tests the list card, 172 by 180 pixels; a left click 45 pixels below the list top
        // with scroll 2 picks index 2 + 45 / 20 = 4.
        if (button == 0 && x >= 0 && x < WIDTH - LIST_X - 14 && y >= 0 && y < VISIBLE_ROWS * ROW_HEIGHT) {
            int index = scroll + y / ROW_HEIGHT;
            // Fluid and lightning rows cannot be taken, so their clicks fall through to the normal
            // widget handling.
            if (index < rows.size() && !rows.get(index).fluid()
                    && PlanetaryLightning.Tier.byId(rows.get(index).id()) == null) {
                send("take_item", rows.get(index).id().toString());
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per wheel step, clamped to 0 through rows.size() - 9.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(delta), rows.size() - VISIBLE_ROWS));
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("gui.dysoncubeproject.cosmic_mining." + key, args);
    }

    private record Row(ResourceLocation id, String amount, boolean fluid) {
    }
}
