// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.util;

import appeng.helpers.externalstorage.GenericStackInv;

/**
 * Generic stack slots used as a configuration (a terminal's encoded inputs, say). Between beginBatch and
 * endBatch the changes are reported once, at the end.
 */
public class ConfigInventory extends GenericStackInv {
    private final Batch batch;

    public ConfigInventory(Runnable listener, int size) {
        this(new Batch(listener), size);
    }

    private ConfigInventory(Batch batch, int size) {
        super(batch, size);
        this.batch = batch;
    }

    public void beginBatch() {
        batch.depth++;
    }

    public void endBatch() {
        if (batch.depth > 0 && --batch.depth == 0 && batch.changed) {
            batch.changed = false;
            batch.listener.run();
        }
    }

    private static final class Batch implements Runnable {
        private final Runnable listener;
        private int depth;
        private boolean changed;

        private Batch(Runnable listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (depth > 0) changed = true;
            else if (listener != null) listener.run();
        }
    }
}
