/*
 * Stand-in of the Paper server API for running the plugin without a server: loads plugins from
 * plugin.yml descriptors on the class path (the plugin's own plugin.yml and the stand-in plugins
 * listed in standin-plugins/plugins.txt), enables them in dependency order and passes events to
 * handlers registered for the event's exact class, LOWEST to MONITOR.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoadOrder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class SPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, EventPriority priority, boolean ignoreCancelled, EventExecutor executor) { }

    private final StandinServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Class<? extends Event>, List<Handler>> handlers = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissions = new HashMap<>();

    SPluginManager(StandinServer server) {
        this.server = server;
    }

    /** Reads the descriptors, drops plugins with a missing dependency, and loads the rest in dependency order. */
    void load(boolean withCore) throws IOException {
        Map<String, String> prefixes = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> found = new LinkedHashMap<>();
        List<String> dirs = new ArrayList<>();
        try (InputStream list = resource("standin-plugins/plugins.txt")) {
            if (list != null) {
                new String(list.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::strip).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(dirs::add);
            }
        }
        List<String> prefixList = new ArrayList<>(dirs.stream().map(d -> "standin-plugins/" + d + "/").toList());
        prefixList.add("");
        for (String prefix : prefixList) {
            try (InputStream in = resource(prefix + "plugin.yml")) {
                if (in != null) {
                    PluginDescriptionFile description = new PluginDescriptionFile(in);
                    if (withCore || !description.getName().equals("vystorm_core")) {
                        found.put(description.getName(), description);
                        prefixes.put(description.getName(), prefix);
                    }
                }
            }
        }
        boolean dropped = true;
        while (dropped) {
            dropped = found.values().removeIf(d -> {
                String missing = d.getDepend().stream().filter(dep -> !found.containsKey(dep)).findFirst().orElse(null);
                if (missing != null && (withCore || !missing.equals("vystorm_core"))) {
                    server.getLogger().severe("Could not load '" + d.getName() + "': unknown dependency " + missing);
                }
                return missing != null;
            });
        }
        List<PluginDescriptionFile> ordered = new ArrayList<>();
        while (ordered.size() < found.size()) {
            PluginDescriptionFile next = found.values().stream().filter(d -> !ordered.contains(d))
                    .filter(d -> d.getDepend().stream().allMatch(dep -> ordered.contains(found.get(dep)))
                            && d.getSoftDepend().stream().allMatch(dep -> !found.containsKey(dep) || ordered.contains(found.get(dep))))
                    .findFirst().orElseGet(() -> found.values().stream().filter(d -> !ordered.contains(d)).findFirst().orElseThrow());
            ordered.add(next);
        }
        for (PluginDescriptionFile description : ordered) {
            try {
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
                plugin.init(server, description, server.getWorldContainer().toPath().resolve("plugins").resolve(description.getName()).toFile(),
                        prefixes.get(description.getName()));
                description.getCommands().forEach((name, options) -> server.getCommandMap().register(description.getName(),
                        new PluginCommand(name, String.valueOf(options.getOrDefault("description", "")),
                                String.valueOf(options.getOrDefault("usage", "/" + name)), aliases(options.get("aliases")), plugin)));
                for (Permission permission : description.getPermissions()) {
                    permissions.put(permission.getName(), permission.getDefault());
                }
                plugins.add(plugin);
                plugin.onLoad();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                server.getLogger().log(Level.SEVERE, "Could not load plugin " + description.getName(), failure);
            }
        }
    }

    private static InputStream resource(String name) {
        return SPluginManager.class.getClassLoader().getResourceAsStream(name);
    }

    private static List<String> aliases(Object value) {
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : value == null ? List.of() : List.of(String.valueOf(value));
    }

    /** Enables the loaded plugins of this load order; a failing plugin is disabled again. */
    void enable(PluginLoadOrder order) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getLoad() == order) {
                try {
                    plugin.setEnabled(true);
                } catch (Throwable failure) {
                    plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin, failure);
                    disablePlugin(plugin);
                }
            }
        }
    }

    void disableAll() {
        for (JavaPlugin plugin : plugins.reversed()) {
            disablePlugin(plugin);
        }
    }

    /** The plugin.yml default of a permission; operators only when no plugin declares it. */
    PermissionDefault permissionDefault(String node) {
        return permissions.getOrDefault(node, PermissionDefault.OP);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    /** Fires PluginDisableEvent, runs onDisable, then drops the plugin's tasks and handlers. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, failure);
        }
        server.getScheduler().cancelTasks(plugin);
        handlers.values().forEach(list -> list.removeIf(h -> h.plugin == plugin));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                // A method marked with EventHandler whose parameters are not a single Event is
                // skipped silently here, unlike Bukkit, which logs an error for an invalid
                // EventHandler signature.
                if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, annotation.priority(), (l, event) -> {
                    try {
                        method.invoke(l, event);
                    } catch (InvocationTargetException failure) {
                        throw new RuntimeException(failure.getCause());
                    } catch (IllegalAccessException impossible) {
                        throw new IllegalStateException(impossible);
                    }
                }, plugin, annotation.ignoreCancelled());
            }
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    @Override
    public synchronized void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                                           Plugin plugin, boolean ignoreCancelled) {
        // There is no check that the plugin is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException when a disabled plugin registers a handler.
        List<Handler> list = handlers.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>());
        int at = 0;
        while (at < list.size() && list.get(at).priority.compareTo(priority) <= 0) {
            at++;
        }
        list.add(at, new Handler(plugin, listener, priority, ignoreCancelled, executor));
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check, unlike Bukkit, which throws IllegalStateException when an
        // asynchronous event is called from the main thread or a synchronous one from another
        // thread.
        for (Handler handler : handlers.getOrDefault(event.getClass(), List.of())) {
            if (!handler.plugin.isEnabled() || handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.executor.execute(handler.listener, event);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof RuntimeException && failure.getCause() != null ? failure.getCause() : failure;
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin, cause);
            }
        }
    }
}
