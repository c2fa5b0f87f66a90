// Stand-in for the Bukkit API (no registry here serves it): a YAML file; an item stack in a list is kept as its type and amount.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(new FileInputStream(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public Set<String> getKeys(boolean deep) {
        // This ignores deep and hands back the live key set, where Bukkit returns a new set.
        return values.keySet();
    }

    public void set(String path, Object value) {
        values.put(path, value instanceof List<?> list ? list.stream().map(o -> o instanceof ItemStack item
                ? Map.of("type", item.getType().name(), "amount", item.getAmount()) : o).toList() : value);
    }

    public List<?> getList(String path) {
        // A missing path throws here, where Bukkit's getList returns null.
        return ((List<?>) values.get(path)).stream().map(o -> o instanceof Map<?, ?> item
                ? new ItemStack(Material.valueOf((String) item.get("type")), (Integer) item.get("amount")) : o).toList();
    }

    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), new Yaml().dump(values));
    }
}
