// Stand-in for the Spigot/Paper server API: what a plugin's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        // A missing name yields the text "null" here, whereas Bukkit rejects a plugin.yml lacking
        // name, main or version.
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands
                : Collections.<String, Map<String, Object>>emptyMap();
    }
}
