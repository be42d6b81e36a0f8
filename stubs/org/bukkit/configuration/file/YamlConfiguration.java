// Stand-in for the Paper server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    /**
     * Keys are flat, so a dotted path is one literal key rather than a walk into nested sections
     * as in Bukkit.
     */
    private Map<String, Object> data = new LinkedHashMap<>();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Map<String, Object> loaded = new Yaml().load(Files.readString(file.toPath()));
            if (loaded != null) config.data = loaded;
        } catch (IOException e) {
            // nothing saved yet: an empty configuration
        }
        return config;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (data.get(path) instanceof List<?> values) values.forEach(value -> list.add(String.valueOf(value)));
        return list;
    }

    @SuppressWarnings("unchecked")
    public List<Map<?, ?>> getMapList(String path) {
        return data.get(path) instanceof List<?> values ? (List<Map<?, ?>>) values : new ArrayList<>();
    }

    public void set(String path, Object value) { data.put(path, value); }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(data));
    }
}
