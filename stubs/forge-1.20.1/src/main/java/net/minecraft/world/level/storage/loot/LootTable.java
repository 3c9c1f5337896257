// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table read from its JSON: pools of a whole number of rolls, each roll giving one item of one of the pool's
 * {@code minecraft:item} entries (picked by weight). Conditions (such as {@code survives_explosion}) hold, as when
 * nothing explodes.
 */
public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of());
    public static final LootTable EMPTY = f_79105_;

    private record Entry(Item item, int weight) {
    }

    private record Pool(int rolls, List<Entry> entries) {
    }

    private final List<Pool> pools;
    private final Random random = new Random();

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** Reads a table; an entry naming an unknown item fails the table. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) {
            for (JsonElement element : json.getAsJsonArray("pools")) {
                JsonObject pool = element.getAsJsonObject();
                List<Entry> entries = new ArrayList<>();
                for (JsonElement entryElement : pool.getAsJsonArray("entries")) {
                    JsonObject entry = entryElement.getAsJsonObject();
                    if (!entry.get("type").getAsString().equals("minecraft:item")) continue;
                    ResourceLocation id = new ResourceLocation(entry.get("name").getAsString());
                    if (!BuiltInRegistries.f_257033_.m_7804_(id)) throw new IllegalArgumentException("Unknown item " + id);
                    entries.add(new Entry(BuiltInRegistries.f_257033_.m_7745_(id),
                            entry.has("weight") ? entry.get("weight").getAsInt() : 1));
                }
                pools.add(new Pool((int) pool.get("rolls").getAsFloat(), entries));
            }
        }
        return new LootTable(pools);
    }

    /** The items one use of the table gives. */
    public List<ItemStack> getRandomItems() {
        List<ItemStack> drops = new ArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < pool.rolls() && total > 0; roll++) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        drops.add(new ItemStack(entry.item()));
                        break;
                    }
                }
            }
        }
        return drops;
    }
}
