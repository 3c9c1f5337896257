// Stand-in for the Dyson Cube Project base mod (1.7.10): only the members this mod calls.
package com.buuz135.dysoncubeproject;

import com.buuz135.dysoncubeproject.block.EMRailEjectorTile;
import com.buuz135.dysoncubeproject.block.MachineBlock;
import com.buuz135.dysoncubeproject.block.RayReceiverTile;
import com.buuz135.dysoncubeproject.world.DysonSphereProgressSavedData;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Loader;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;

/**
 * The base mod's items and machine blocks. {@link #init()} registers them under "dysoncubeproject"
 * and hooks sphere generation to the end of every server tick; a launcher calls it before the addon
 * loads.
 */
public final class DysonCubeProject {
    public static final String MOD_ID = "dysoncubeproject";
    /** Beams in a beam package, sails in a solar sail package. */
    public static final int BEAMS_PER_PACKAGE = 36;
    public static final int SAILS_PER_PACKAGE = 72;

    public static final Item BEAM = item("beam");
    public static final Item SOLAR_SAIL = item("solar_sail");
    public static final Item BEAM_PACKAGE = item("beam_package");
    public static final Item SOLAR_SAIL_PACKAGE = item("solar_sail_package");
    public static final Item STRANGE_ALLOY = item("strange_alloy");
    public static final Block RAY_RECEIVER_CONTROLLER =
            new MachineBlock(RayReceiverTile::new).func_149663_c(MOD_ID + ".ray_receiver_controller");
    public static final Block EM_RAILEJECTOR_CONTROLLER =
            new MachineBlock(EMRailEjectorTile::new).func_149663_c(MOD_ID + ".em_railejector_controller");

    private static boolean initialized;

    private DysonCubeProject() {
    }

    private static Item item(String name) {
        return new Item().func_77655_b(MOD_ID + "." + name).func_111206_d(MOD_ID + ":" + name);
    }

    /** Registers items, blocks, tiles and the generation tick once; later calls do nothing. */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        String previous = Loader.activeModId;
        Loader.activeModId = MOD_ID;
        Loader.LOADED_MODS.add(MOD_ID);
        try {
            GameRegistry.registerItem(BEAM, "beam");
            GameRegistry.registerItem(SOLAR_SAIL, "solar_sail");
            GameRegistry.registerItem(BEAM_PACKAGE, "beam_package");
            GameRegistry.registerItem(SOLAR_SAIL_PACKAGE, "solar_sail_package");
            GameRegistry.registerItem(STRANGE_ALLOY, "strange_alloy");
            GameRegistry.registerBlock(RAY_RECEIVER_CONTROLLER, "ray_receiver_controller");
            GameRegistry.registerBlock(EM_RAILEJECTOR_CONTROLLER, "em_railejector_controller");
            GameRegistry.registerTileEntity(RayReceiverTile.class, MOD_ID + ":ray_receiver");
            GameRegistry.registerTileEntity(EMRailEjectorTile.class, MOD_ID + ":em_railejector");
        } finally {
            Loader.activeModId = previous;
        }
        FMLCommonHandler.instance().bus().register(new Generation());
    }

    /** Runs one generation cycle at the end of every server tick. */
    public static final class Generation {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            MinecraftServer server = MinecraftServer.func_71276_C();
            World overworld = server == null ? null : server.func_71218_a(0);
            if (event.phase == TickEvent.Phase.END && overworld != null && !overworld.field_72995_K)
                DysonSphereProgressSavedData.get(overworld).generate(overworld);
        }
    }
}
