// Stand-in for the Bukkit API (no registry here serves it): the values of a YAML settings file.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    protected final Map<String, Object> values = new HashMap<>();

    /** Reads the stream's keys over those already read, and closes it. */
    public void load(InputStream stream) throws IOException {
        try (stream) {
            Map<String, Object> read = new Yaml().load(stream);
            if (read != null) values.putAll(read);
        }
    }

    public int getInt(String path) {
        return ((Number) values.getOrDefault(path, 0)).intValue();
    }

    public double getDouble(String path) {
        return ((Number) values.getOrDefault(path, 0)).doubleValue();
    }
}
