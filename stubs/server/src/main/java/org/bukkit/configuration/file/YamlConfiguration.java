// Stand-in for the Paper server API: only what hanMinigame calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options);
    }

    @Override public String saveToString() {
        return map.isEmpty() ? "" : yaml().dump(toMap());
    }

    @Override public void loadFromString(String contents) {
        map.clear();
        Object root = yaml().load(contents);
        if (root instanceof Map<?, ?> m) putAll(m);
    }

    /** Loads a file; a missing or broken file gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }
}
