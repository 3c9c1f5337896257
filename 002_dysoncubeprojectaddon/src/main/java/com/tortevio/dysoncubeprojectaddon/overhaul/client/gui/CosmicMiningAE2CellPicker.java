/*
 * Keeps a searchable, scrollable list of storage-cell targets for a picker that shows eight rows
 * at a time. Each entry stores its search text already normalized. replace swaps the candidate set
 * and setQuery changes the query; both rebuild the filtered list through refilter, which also
 * clamps the scroll offset. The scrolling methods keep the offset within 0..maxOffset, and
 * selectionAt and targetAt map a visible row to the filtered entry at offset plus row.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.client.gui;

import com.tortevio.dysoncubeprojectaddon.overhaul.mining.AE2StorageCellTarget;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

final class CosmicMiningAE2CellPicker {
    static final int VISIBLE_ROWS = 8;

    enum ResourceKind {
        MINED_ITEM,
        PROCESSED_ITEM,
        FLUID
    }

    record Selection(String action, String encodedTarget) {
    }

    static final class Entry {
        private final AE2StorageCellTarget target;
        private final String searchText;

        Entry(
                final AE2StorageCellTarget target,
                final String localizedName,
                final String englishName,
                final String chineseName
        ) {
            this.target = target;
            // The item id and the three names are joined with spaces, so a query term can match
            // any of them.
            this.searchText = normalize(target.itemId() + " "
                    + localizedName + " "
                    + englishName + " "
                    + chineseName);
        }

        AE2StorageCellTarget target() {
            return this.target;
        }

        String searchText() {
            return this.searchText;
        }
    }

    private List<Entry> candidates = List.of();
    private List<Entry> filtered = List.of();
    private String query = "";
    private int offset;

    /**
     * The target on the top row is remembered before the swap. If it survives the new filter, the
     * offset jumps to its new index. Otherwise the offset keeps the value that refilter clamped.
     */
    void replace(final Collection<Entry> entries) {
        // Keep the first visible entry in view when the candidates change.
        final AE2StorageCellTarget anchor = this.offset < this.filtered.size()
                ? this.filtered.get(this.offset).target()
                : null;
        this.candidates = List.copyOf(entries);
        this.refilter();
        if (anchor != null) {
            for (int index = 0; index < this.filtered.size(); index++) {
                if (this.filtered.get(index).target().equals(anchor)) {
                    this.offset = index;
                    break;
                }
            }
        }
        this.clampOffset();
    }

    /**
     * A null value counts as an empty query. An unchanged query returns early, so the scroll
     * position is not reset by repeated calls with the same text.
     */
    void setQuery(final String value) {
        final String next = value == null ? "" : value;
        if (this.query.equals(next)) {
            return;
        }
        this.query = next;
        this.offset = 0;
        this.refilter();
    }

    /**
     * Every whitespace-separated term must appear as a substring, in any order, and an empty query
     * keeps all candidates. For example, "iron ore" matches text containing "ore of iron".
     */
    private void refilter() {
        final String normalized = normalize(this.query).strip();
        final String[] terms = normalized.isEmpty()
                ? new String[0]
                : normalized.split("\\s+");
        final List<Entry> matches = new ArrayList<>();
        for (final Entry entry : this.candidates) {
            boolean matchesQuery = true;
            for (final String term : terms) {
                if (!entry.searchText().contains(term)) {
                    matchesQuery = false;
                    break;
                }
            }
            if (matchesQuery) {
                matches.add(entry);
            }
        }
        this.filtered = List.copyOf(matches);
        this.clampOffset();
    }

    /**
     * NFKC folds compatibility forms, such as full-width letters, before lowercasing. The ROOT
     * locale keeps matching independent of the default locale. The query and the entries pass
     * through the same function, so they compare consistently.
     */
    private static String normalize(final String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT);
    }

    void scroll(final int delta) {
        this.offset += delta;
        this.clampOffset();
    }

    /**
     * Non-finite input is ignored, and the fraction is clamped to 0..1 first. For example, 0.5
     * with maxOffset 12 gives offset 6.
     */
    void scrollToFraction(final double fraction) {
        if (!Double.isFinite(fraction)) {
            return;
        }
        this.offset = (int) Math.round(Math.max(0D, Math.min(1D, fraction)) * this.maxOffset());
    }

    private void clampOffset() {
        this.offset = Math.max(0, Math.min(this.offset, this.maxOffset()));
    }

    /**
     * row is relative to the visible window. With offset 3, row 2 selects filtered index 5. Rows
     * outside 0..7 or past the end of the list yield null.
     */
    Selection selectionAt(final int row, final ResourceKind kind) {
        final int index = this.offset + row;
        if (row < 0 || row >= VISIBLE_ROWS || index >= this.filtered.size()) {
            return null;
        }
        return new Selection(actionFor(kind), this.filtered.get(index).target().encode());
    }

    static String actionFor(final ResourceKind kind) {
        return switch (kind) {
            case MINED_ITEM -> "ae2_cell_mined_item";
            case PROCESSED_ITEM -> "ae2_cell_processed_item";
            case FLUID -> "ae2_cell_fluid";
        };
    }

    AE2StorageCellTarget targetAt(final int row) {
        final int index = this.offset + row;
        return row < 0 || row >= VISIBLE_ROWS || index >= this.filtered.size()
                ? null
                : this.filtered.get(index).target();
    }

    int offset() {
        return this.offset;
    }

    /**
     * Counts all candidates, not just those that pass the filter.
     */
    int total() {
        return this.candidates.size();
    }

    int filteredCount() {
        return this.filtered.size();
    }

    /**
     * With 20 filtered entries the maximum is 12. With eight or fewer it is 0.
     */
    int maxOffset() {
        return Math.max(0, this.filtered.size() - VISIBLE_ROWS);
    }

    List<Entry> filtered() {
        return this.filtered;
    }

    String query() {
        return this.query;
    }
}
