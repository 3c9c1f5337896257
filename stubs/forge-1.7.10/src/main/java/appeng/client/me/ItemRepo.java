// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.client.me;

import appeng.api.config.ViewItems;
import appeng.api.storage.data.IAEStack;

import java.util.ArrayList;
import java.util.List;

/** The stacks a terminal screen shows, after its view filter: stored ones, craftable ones, or all. */
public class ItemRepo {
    private final List<IAEStack<?>> view = new ArrayList<>();

    public void update(List<IAEStack<?>> stacks, ViewItems mode) {
        view.clear();
        for (IAEStack<?> stack : stacks) {
            boolean show = switch (mode == null ? ViewItems.ALL : mode) {
                case STORED -> stack.getStackSize() > 0;
                case CRAFTABLE -> stack.isCraftable();
                default -> true;
            };
            if (show) view.add(stack);
        }
    }

    /** The stack shown at that index, or null past the end. */
    public IAEStack<?> getReferenceItem(int index) {
        return index >= 0 && index < view.size() ? view.get(index) : null;
    }
}
