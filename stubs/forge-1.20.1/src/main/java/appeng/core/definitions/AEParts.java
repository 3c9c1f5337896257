// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.core.definitions;

import appeng.items.parts.PartItem;
import appeng.parts.reporting.TerminalPart;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** AE2's part items, registered in the item registry under ae2:... when this class loads. */
public final class AEParts {
    public static final ItemDefinition<PartItem<TerminalPart>> TERMINAL = part("terminal",
            new PartItem<>(new Item.Properties(), TerminalPart.class, TerminalPart::new));

    private AEParts() {
    }

    private static <T extends Item> ItemDefinition<T> part(String path, T item) {
        ResourceLocation id = new ResourceLocation("ae2", path);
        Registry.register(BuiltInRegistries.f_257033_, id, item);
        return new ItemDefinition<>(id, item);
    }
}
