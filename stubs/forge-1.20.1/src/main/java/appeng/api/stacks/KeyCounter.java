// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.stacks;

import java.util.Iterator;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

/** Amounts per key, in insertion order; a missing key counts 0. */
public class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    /**
     * One flat map keyed by the whole key, unlike AE2's counter, which groups keys under their
     * primary key so variants can be looked up fuzzily.
     */
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.addTo(key, amount);
    }

    public void remove(AEKey key, long amount) {
        amounts.addTo(key, -amount);
    }

    public void set(AEKey key, long amount) {
        amounts.put(key, amount);
    }

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void remove(AEKey key) {
        amounts.removeLong(key);
    }

    public void addAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) add(entry.getKey(), entry.getLongValue());
    }

    public Set<AEKey> keySet() {
        return amounts.keySet();
    }

    public int size() {
        return amounts.size();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    public void clear() {
        amounts.clear();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().iterator();
    }

    @Override
    public String toString() {
        return amounts.toString();
    }
}
