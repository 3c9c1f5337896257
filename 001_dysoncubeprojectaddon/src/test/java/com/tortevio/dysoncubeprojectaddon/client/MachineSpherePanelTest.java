/*
 * Builds the ejector's progress view of its sphere, and draws the panel the ejector screen shows
 * from it. A sphere with 50 of 125 beams and 400 of 1000 sails gives 40 percent and a beam
 * shortage. Translation formats are registered so the drawn strings can be matched, and they are
 * removed by prefix afterwards. The panel decoration renders the same view with shortened numbers,
 * and its details list includes a line about the beam shortage.
 */
package com.tortevio.dysoncubeprojectaddon.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.buuz135.dysoncubeproject.DysonCubeProject;
import com.buuz135.dysoncubeproject.block.EMRailEjectorTile;
import com.buuz135.dysoncubeproject.client.ClientEjectorGuiHandler;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;
import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;
import net.minecraft.world.WorldServer;
import org.junit.jupiter.api.Test;

/** The ejector's progress view of its sphere, and the panel the ejector screen draws from it. */
class MachineSpherePanelTest {
    /**
     * Key prefix shared by every translation the panel uses; the cleanup removes keys by this
     * prefix.
     */
    private static final String LANG = "gui.dysoncubeproject_addon.dyson_progress.";

    @Test
    void ejectorViewDescribesTheSphereAndThePanelShowsIt() {
        WorldServer world = TestWorld.world();
        EntityPlayerMP owner = TestWorld.player("panel-owner");
        // 50 of 125 beams carry 400 of 1000 sails, so the sphere waits for beams.
        DysonSphereProgressSavedData.get(world).getOrCreateSphere(owner.func_110124_au().toString())
                .setStructureProjection(50, 400);
        TestWorld.place(owner, -7400, 64, -7400, DysonCubeProject.EM_RAILEJECTOR_CONTROLLER);
        // Formats registered so the panel text is readable; keys left unregistered come out as the
        // raw key.
        StatCollector.TRANSLATIONS.put(LANG + "progress", "Progress %s%%");
        StatCollector.TRANSLATIONS.put(LANG + "sails", "Sails %s");
        StatCollector.TRANSLATIONS.put(LANG + "power_gen", "Power %s");
        StatCollector.TRANSLATIONS.put(LANG + "calculation.state.2", "Idle %s/%s");
        try {
            // One tick lets the ejector settle and record its calculation state in the view.
            TestWorld.tick(1);
            NBTTagCompound view = ((EMRailEjectorTile) world.func_147438_o(-7400, 64, -7400)).describeProgress();
            assertEquals("40", view.func_74779_i("percent"));
            assertEquals("50", view.func_74779_i("beams"));
            assertEquals("125", view.func_74779_i("beamGoal"));
            assertEquals("4000", view.func_74779_i("power"));
            // The ejector's settlement ran this tick without a wrap.
            assertEquals(2, view.func_74762_e("calculation"));

            FontRenderer font = Minecraft.func_71410_x().field_71466_p;
            font.drawn.clear();
            List<ClientEjectorGuiHandler.ProgressDecoration> decorations = ClientEjectorGuiHandler.getProgressDecorations();
            // Exactly one progress decoration is registered with the ejector screen.
            assertEquals(1, decorations.size());
            decorations.get(0).panel(font, view, 0, 0);
            assertTrue(font.drawn.contains("Progress 40%"), font.drawn::toString);
            // The panel shortens big numbers, so 4000 shows as 4K and the 1000-sail goal as 1K.
            assertTrue(font.drawn.contains("Power 4K"), font.drawn::toString);
            assertTrue(font.drawn.contains("Sails 400/1K"), font.drawn::toString);
            assertTrue(font.drawn.contains("Idle 0/1"), font.drawn::toString);
            List<String> details = decorations.get(0).details(view);
            // §c is Minecraft's red colour code; the key appears raw because no translation was
            // registered for it.
            assertTrue(details.contains("§c" + LANG + "needs_more_beams"), details::toString);
        } finally {
            StatCollector.TRANSLATIONS.keySet().removeIf(key -> key.startsWith(LANG));
            world.func_147468_f(-7400, 64, -7400);
        }
    }
}
