// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths, with typed getters that convert numbers. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public Object get(String path) { return get(path, null); }

    /**
     * There are no defaults: a missing path gives def or null, where Bukkit's get(path) falls back
     * to the configuration's defaults.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.containsKey(path) ? map.get(path) : def;
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else if (value instanceof Map<?, ?> m) createSection(path).putAll(m);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) return;
            child = createSection(head);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            return parent.createSection(path.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection();
        map.put(path, section);
        return section;
    }

    protected void putAll(Map<?, ?> values) {
        values.forEach((k, v) -> set(String.valueOf(k), v));
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path, int def) {
        Double d = number(get(path));
        return d == null ? def : d.intValue();
    }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) {
        Object v = get(path);
        if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
        Double d = number(v);
        return d == null ? def : d.longValue();
    }

    public double getDouble(String path) { return getDouble(path, 0.0); }

    public double getDouble(String path, double def) {
        Double d = number(get(path));
        return d == null ? def : d;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean b ? b : def;
    }

    /**
     * Also parses numeric strings, so getInt, getLong and getDouble accept "3", while Bukkit's
     * getters return the default for any value that is not a Number.
     */
    private static Double number(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /** The values as plain maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }
}
