// Stand-in for the Spigot/Paper server API: a YAML configuration read through dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private Object root = Collections.emptyMap();

    /** Reads the file; an empty file leaves the configuration empty. */
    public void load(File file) throws IOException {
        Reader in = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8);
        try {
            Object loaded = new Yaml().load(in);
            root = loaded != null ? loaded : Collections.emptyMap();
        } catch (RuntimeException e) {
            // A YAML syntax error comes out as an IOException here, whereas Bukkit's load throws
            // InvalidConfigurationException for it.
            throw new IOException(e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    list.add(item.toString());
                }
            }
        }
        return list;
    }
}
