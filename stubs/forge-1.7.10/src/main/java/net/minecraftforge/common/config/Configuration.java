// Stand-in for Forge 1.7.10: only the members this mod calls.
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Properties by category, kept in a file of this stand-in's plain format: a "[category]" line, then per property
 * optional "# comment" lines and "key=value", or for a list one "key[]=element" line per element ("key[]" alone
 * for an empty list). A property asked for but missing is added with its default, which marks the
 * configuration changed until save.
 */
public class Configuration {
    private final File file;
    private final Map<String, Map<String, Property>> categories = new LinkedHashMap<>();
    boolean changed;

    /**
     * This constructor only keeps the file and reads nothing until load() is called, unlike Forge,
     * whose constructor already loads the file.
     */
    public Configuration(File file) { this.file = file; }

    public void load() {
        categories.clear();
        if (!file.exists()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        Map<String, Property> category = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                category = categories.computeIfAbsent(line.substring(1, line.length() - 1), c -> new LinkedHashMap<>());
                continue;
            }
            if (category == null) continue;
            int equals = line.indexOf('=');
            String key = equals < 0 ? line : line.substring(0, equals);
            String value = equals < 0 ? null : line.substring(equals + 1);
            if (key.endsWith("[]")) {
                Property list = category.computeIfAbsent(key.substring(0, key.length() - 2), k -> new Property(this, null, new ArrayList<>()));
                if (value != null) list.list.add(value);
            } else if (value != null) {
                category.put(key, new Property(this, value, null));
            }
        }
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, Property>> category : categories.entrySet()) {
            out.append('[').append(category.getKey()).append("]\n");
            for (Map.Entry<String, Property> entry : category.getValue().entrySet()) {
                Property property = entry.getValue();
                if (property.comment != null) {
                    for (String line : property.comment.split("\n")) out.append("# ").append(line).append('\n');
                }
                if (property.list != null) {
                    if (property.list.isEmpty()) out.append(entry.getKey()).append("[]\n");
                    for (String element : property.list) out.append(entry.getKey()).append("[]=").append(element).append('\n');
                } else {
                    out.append(entry.getKey()).append('=').append(property.value).append('\n');
                }
            }
            out.append('\n');
        }
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        changed = false;
    }

    public boolean hasChanged() { return changed; }

    private Property property(String category, String key, String fallback, String[] fallbackList, String comment) {
        Map<String, Property> properties = categories.computeIfAbsent(category, c -> new LinkedHashMap<>());
        Property property = properties.get(key);
        if (property == null || (fallbackList != null) != (property.list != null)) {
            property = new Property(this, fallback, fallbackList == null ? null : new ArrayList<>(Arrays.asList(fallbackList)));
            properties.put(key, property);
            changed = true;
        }
        if (comment != null) property.comment = comment;
        return property;
    }

    public Property get(String category, String key, boolean fallback) {
        return property(category, key, Boolean.toString(fallback), null, null);
    }

    public Property get(String category, String key, double fallback, String comment, double min, double max) {
        Property property = property(category, key, Double.toString(fallback), null, comment + " [range: " + min + " ~ " + max + "]");
        double value = property.getDouble(fallback);
        if (value < min || value > max) property.set(fallback);
        return property;
    }

    /** The value, clamped into [min, max]. */
    public int getInt(String name, String category, int fallback, int min, int max, String comment) {
        int value = property(category, name, Integer.toString(fallback), null, comment + " [range: " + min + " ~ " + max + "]").getInt(fallback);
        return Math.max(min, Math.min(max, value));
    }

    public boolean getBoolean(String name, String category, boolean fallback, String comment) {
        return property(category, name, Boolean.toString(fallback), null, comment).getBoolean(fallback);
    }

    public String getString(String name, String category, String fallback, String comment) {
        return property(category, name, fallback, null, comment).getString();
    }

    public String[] getStringList(String name, String category, String[] fallback, String comment) {
        return property(category, name, null, fallback, comment).getStringList();
    }
}
