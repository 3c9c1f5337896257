/*
 * Keeps a searchable, scrollable list of resource IDs for the terminal. replace rebuilds a map
 * from each ID to folded search text, keeping the first entry per duplicate ID in insertion order,
 * and refilter recomputes the matching IDs. setQuery changes the query and resets scrolling. Each
 * mutation re-clamps the offset of the first visible row into 0..maxOffset, and refilter drops a
 * selection that no longer matches.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Mutable AE2-style resource directory with ID-keyed filtering and row windowing. */
final class CosmicMiningAE2ResourceList<T> {
    /** Identity is the ID; the names are only used for searching. */
    record Entry<T>(T id, String localizedName, String englishName, String chineseName) {
    }

    /**
     * At least 1, enforced by the constructor, so maxOffset is always below the filtered count
     * whenever that count is positive.
     */
    private final int visibleRows;
    /**
     * Insertion order is kept, so filtered results follow the order given to replace.
     */
    private final Map<T, String> searchIndex = new LinkedHashMap<>();
    private List<T> filtered = List.of();
    private String query = "";
    private int offset;
    private T selected;

    CosmicMiningAE2ResourceList(int visibleRows) {
        this.visibleRows = Math.max(1, visibleRows);
    }

    void replace(Collection<Entry<T>> entries) {
        // Remembers the ID at the top of the view so that, if it still matches after the rebuild,
        // the view stays on it; an offset past the list gives no anchor.
        T anchor = offset < filtered.size() ? filtered.get(offset) : null;
        searchIndex.clear();
        for (Entry<T> entry : entries) {
            // A duplicate ID keeps its first text. The text joins the ID's string form with all
            // three names, and a null name contributes the literal "null" through string
            // concatenation.
            searchIndex.putIfAbsent(
                    entry.id(),
                    normalize(entry.id() + " " + entry.localizedName() + " "
                            + entry.englishName() + " " + entry.chineseName()));
        }
        refilter();
        if (anchor != null && filtered.contains(anchor)) {
            offset = filtered.indexOf(anchor);
        }
        // Needed after restoring the anchor: an anchor at index 18 of 20 with 7 rows is clamped to
        // 13.
        clampOffset();
    }

    void setQuery(String query) {
        String next = query == null ? "" : query;
        // An unchanged query returns early, so the scroll position is preserved.
        if (this.query.equals(next)) {
            return;
        }
        this.query = next;
        offset = 0;
        refilter();
    }

    private void refilter() {
        String folded = normalize(query).strip();
        // Terms are split on whitespace and all must occur as substrings (AND). An empty query
        // yields no terms, so every ID matches.
        String[] terms = folded.isEmpty() ? new String[0] : folded.split("\\s+");
        List<T> matches = new ArrayList<>();
        searchIndex.forEach((id, text) -> {
            for (String term : terms) {
                // return leaves the lambda for this ID only, skipping it and moving on to the next
                // entry.
                if (!text.contains(term)) {
                    return;
                }
            }
            matches.add(id);
        });
        filtered = List.copyOf(matches);
        if (selected != null && !filtered.contains(selected)) {
            selected = null;
        }
        clampOffset();
    }

    /**
     * NFKC folds compatibility forms such as full-width letters into their plain forms, and
     * Locale.ROOT keeps lowercasing independent of the user's locale.
     */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    void scroll(int delta) {
        offset += delta;
        clampOffset();
    }

    /**
     * Non-finite input is ignored and the fraction is clamped to 0..1. Example: 0.5 with maxOffset
     * 13 gives 6.5, rounded to 7.
     */
    void scrollToFraction(double fraction) {
        if (!Double.isFinite(fraction)) {
            return;
        }
        offset = (int) Math.round(
                Math.max(0.0, Math.min(1.0, fraction)) * maxOffset());
    }

    private void clampOffset() {
        offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - visibleRows)));
    }

    /**
     * A null ID or one outside the current matches clears the selection.
     */
    void select(T id) {
        selected = id != null && filtered.contains(id) ? id : null;
    }

    T selected() {
        return selected;
    }

    String query() {
        return query;
    }

    int offset() {
        return offset;
    }

    int visibleRows() {
        return visibleRows;
    }

    int maxOffset() {
        return Math.max(0, filtered.size() - visibleRows);
    }

    /**
     * Counts every indexed ID, not just those matching the query.
     */
    int total() {
        return searchIndex.size();
    }

    List<T> filtered() {
        return filtered;
    }
}
