// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cluster.implementations;

import appeng.api.util.WorldCoord;
import appeng.me.cluster.IAECluster;
import appeng.tile.crafting.TileCraftingTile;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * Finds the box of crafting tiles around one tile (stretching from it along each axis), checks it and forms a
 * {@link CraftingCPUCluster} over it, replacing the clusters its tiles belonged to.
 */
public class CraftingCPUCalculator {
    private static final int MAX_SIZE = 16;

    private final TileCraftingTile target;

    public CraftingCPUCalculator(TileCraftingTile target) {
        this.target = target;
    }

    public void calculateMultiblock(World world, WorldCoord loc) {
        if (world.field_72995_K) return;
        WorldCoord min = new WorldCoord(loc.x, loc.y, loc.z);
        WorldCoord max = new WorldCoord(loc.x, loc.y, loc.z);
        while (isValidTileAt(world, min.x - 1, min.y, min.z)) min.x--;
        while (isValidTileAt(world, min.x, min.y - 1, min.z)) min.y--;
        while (isValidTileAt(world, min.x, min.y, min.z - 1)) min.z--;
        while (isValidTileAt(world, max.x + 1, max.y, max.z)) max.x++;
        while (isValidTileAt(world, max.x, max.y + 1, max.z)) max.y++;
        while (isValidTileAt(world, max.x, max.y, max.z + 1)) max.z++;

        if (checkMultiblockScale(min, max) && verifyInternalStructure(world, min, max)) {
            CraftingCPUCluster current = target.getCluster();
            if (current != null && !current.isDestroyed() && current.min.equals(min) && current.max.equals(max)) {
                return;
            }
            Set<CraftingCPUCluster> old = new HashSet<>();
            forEach(world, min, max, tile -> {
                if (tile.getCluster() != null) old.add(tile.getCluster());
            });
            for (CraftingCPUCluster cluster : old) cluster.destroy();
            IAECluster cluster = createCluster(world, min, max);
            updateTiles(cluster, world, min, max);
        } else {
            disconnect();
        }
    }

    public boolean checkMultiblockScale(WorldCoord min, WorldCoord max) {
        return max.x - min.x < MAX_SIZE && max.y - min.y < MAX_SIZE && max.z - min.z < MAX_SIZE;
    }

    /** Every block of the box is a crafting tile, and their storage adds up (without overflow) to more than 0. */
    public boolean verifyInternalStructure(World world, WorldCoord min, WorldCoord max) {
        long storage = 0;
        for (int x = min.x; x <= max.x; x++) {
            for (int y = min.y; y <= max.y; y++) {
                for (int z = min.z; z <= max.z; z++) {
                    TileEntity tile = world.func_147438_o(x, y, z);
                    if (!isValidTile(tile)) return false;
                    try {
                        // Summing with Math.addExact makes an overflowing total fail the check.
                        // AE2 itself only needs one tile in the box whose storage bytes are above
                        // zero.
                        storage = Math.addExact(storage, ((TileCraftingTile) tile).getStorageBytes());
                    } catch (ArithmeticException overflow) {
                        return false;
                    }
                }
            }
        }
        return storage > 0;
    }

    public IAECluster createCluster(World world, WorldCoord min, WorldCoord max) {
        return new CraftingCPUCluster(min, max);
    }

    /** Adds every tile of the box to the cluster, then lets it pick its core. */
    public void updateTiles(IAECluster cluster, World world, WorldCoord min, WorldCoord max) {
        CraftingCPUCluster cpu = (CraftingCPUCluster) cluster;
        forEach(world, min, max, tile -> {
            cpu.addTile(tile);
            tile.updateStatus(cpu);
        });
        cpu.done();
    }

    public void disconnect() {
        if (target.getCluster() != null) target.getCluster().destroy();
    }

    public boolean isValidTile(TileEntity tile) {
        return tile instanceof TileCraftingTile && !tile.func_145837_r();
    }

    private boolean isValidTileAt(World world, int x, int y, int z) {
        return isValidTile(world.func_147438_o(x, y, z));
    }

    private static void forEach(World world, WorldCoord min, WorldCoord max,
            java.util.function.Consumer<TileCraftingTile> action) {
        for (int x = min.x; x <= max.x; x++) {
            for (int y = min.y; y <= max.y; y++) {
                for (int z = min.z; z <= max.z; z++) {
                    action.accept((TileCraftingTile) world.func_147438_o(x, y, z));
                }
            }
        }
    }
}
