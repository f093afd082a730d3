/* Stand-in of the Paper server API for running the plugin without a server: the contents of a plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name, main, version;
    private final PluginLoadOrder load;
    private final List<String> depend, softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name, main or version becomes the string "null" here, where Bukkit's
        // constructor throws InvalidDescriptionException instead.
        name = String.valueOf(map.get("name"));
        main = String.valueOf(map.get("main"));
        version = String.valueOf(map.get("version"));
        load = PluginLoadOrder.valueOf(String.valueOf(map.getOrDefault("load", "POSTWORLD")).toUpperCase(Locale.ROOT));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, options) -> commands.put(String.valueOf(command),
                    options instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, options) -> {
                Object value = options instanceof Map<?, ?> m ? m.get("default") : null;
                PermissionDefault def = value == null ? null : PermissionDefault.getByName(String.valueOf(value));
                // Only each node's default is kept; Bukkit's loader also reads its description and
                // children, which are dropped here.
                permissions.add(new Permission(String.valueOf(node), def == null ? PermissionDefault.OP : def));
            });
        }
    }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(v -> out.add(String.valueOf(v)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public PluginLoadOrder getLoad() { return load; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    /** Command name to its options (description, usage, aliases). */
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
