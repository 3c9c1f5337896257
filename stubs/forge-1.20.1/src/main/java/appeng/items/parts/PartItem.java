// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.items.parts;

import java.util.function.Function;

import appeng.api.parts.IPartItem;
import appeng.items.AEBaseItem;

/** The item of a cable bus part: it makes the part it places. */
public class PartItem<T> extends AEBaseItem implements IPartItem<T> {
    private final Class<T> partClass;
    private final Function<IPartItem<T>, T> factory;

    public PartItem(Properties properties, Class<T> partClass, Function<IPartItem<T>, T> factory) {
        super(properties);
        this.partClass = partClass;
        this.factory = factory;
    }

    @Override
    public T createPart() {
        return factory.apply(this);
    }
}
