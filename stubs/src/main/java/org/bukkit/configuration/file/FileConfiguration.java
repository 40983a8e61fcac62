// Stand-in for the Bukkit API.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Object root;

    public FileConfiguration(Object root) {
        this.root = root;
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    public long getLong(String path, long def) {
        Object value = get(path);
        // Only Integer or Long count here, whereas Bukkit also converts other numbers, such as 1.5
        // to 1.
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        return get(path) instanceof String value ? value : def;
    }
}
