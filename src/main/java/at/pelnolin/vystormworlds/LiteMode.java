/*
 * Provides a reduced world manager: one command that creates, loads or teleports to worlds, and a
 * join listener that tells operators about the reduced mode. onCommand checks the permission and
 * the argument count, sends tp to teleport, validates the name, then resolves folder paths through
 * WorldPaths before running create or load. Each world created here gets a marker file in its
 * folder. owned tests for that marker, so load and teleport only touch worlds this class made,
 * plus the main world for teleport.
 */
package at.pelnolin.vystormworlds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

final class LiteMode implements CommandExecutor, Listener {
    /**
     * Logged to the console on enable and sent to operators when they join.
     */
    static final String NOTICE = "Running in Lite mode. Install Vystorm Core for menus, settings and more: https://www.spigotmc.org/resources/vystorm-core.139848/";
    private static final String USAGE = "Use /worldslite create <name>, /worldslite load <name> or /worldslite tp <name>.";
    /**
     * Empty file written into each new world folder; its presence as a regular file marks the
     * world as created here.
     */
    private static final String MARKER = ".vystorm-worlds-lite";

    private final JavaPlugin plugin;

    LiteMode(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    void enable() {
        plugin.getCommand("worldslite").setExecutor(this);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info(NOTICE);
    }

    @EventHandler
    public void joined(PlayerJoinEvent event) {
        if (event.getPlayer().isOp()) {
            event.getPlayer().sendMessage(NOTICE);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Permission is checked first, so a sender without it never sees usage or validation
        // messages.
        if (!sender.hasPermission("vystormworlds.admin")) {
            sender.sendMessage("You need vystormworlds.admin.");
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage(USAGE);
            return true;
        }
        String name = args[1];
        // tp is handled before the name pattern check, so it also accepts names the pattern would
        // reject; teleport only resolves worlds that are already loaded.
        if (args[0].equalsIgnoreCase("tp")) {
            teleport(sender, name);
            return true;
        }
        // Example: "my_world-2" passes, while "MyWorld" or a 41-character name is refused before
        // any file system work.
        if (!name.matches("[a-z0-9_-]{1,40}")) {
            sender.sendMessage("Use 1 to 40 lowercase letters, digits, underscores or hyphens for the world name.");
            return true;
        }
        try {
            WorldPaths paths = WorldPaths.detect(plugin.getServer());
            Path folder = paths.folder(name);
            World loaded = loaded(name);
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "create" -> {
                    // NOFOLLOW_LINKS makes a symbolic link at either path count as existing even
                    // when its target is missing.
                    if (loaded != null || Files.exists(folder, LinkOption.NOFOLLOW_LINKS) || Files.exists(paths.container().resolve(name), LinkOption.NOFOLLOW_LINKS)) {
                        sender.sendMessage("That world name or folder already exists.");
                        return true;
                    }
                    World world = createWorld(name, paths.modern());
                    if (world == null) {
                        sender.sendMessage("The server could not create the world.");
                        return true;
                    }
                    // The marker goes into the folder the server reports for the new world; if a
                    // file already exists there, createFile throws and the catch below reports it.
                    Files.createFile(world.getWorldFolder().toPath().resolve(MARKER));
                    sender.sendMessage("Created " + name + ".");
                }
                case "load" -> {
                    // Ownership is checked before the loaded state, so a loaded world without the
                    // marker is refused as not loadable rather than reported as already loaded.
                    if (!owned(folder)) {
                        sender.sendMessage("Only worlds created in Lite mode can be loaded here.");
                        return true;
                    }
                    if (loaded != null) {
                        sender.sendMessage("Already loaded.");
                        return true;
                    }
                    if (createWorld(name, paths.modern()) == null) {
                        sender.sendMessage("The server could not load the world.");
                        return true;
                    }
                    sender.sendMessage("Loaded " + name + ".");
                }
                default -> sender.sendMessage(USAGE);
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException failure) {
            sender.sendMessage("World operation failed. See the server log for details.");
            plugin.getLogger().log(Level.WARNING, "Could not " + args[0] + " " + name, failure);
        }
        return true;
    }

    /**
     * Looks up by name first, then falls back to a world whose key is in the minecraft namespace,
     * e.g. name "arena" matches key minecraft:arena.
     */
    private World loaded(String name) {
        World world = plugin.getServer().getWorld(name);
        if (world != null) {
            return world;
        }
        return plugin.getServer().getWorlds().stream().filter(candidate -> candidate.getKey().getNamespace().equals("minecraft") && candidate.getKey().getKey().equals(name)).findFirst().orElse(null);
    }

    private void teleport(CommandSender sender, String name) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can teleport.");
            return;
        }
        World world = loaded(name);
        // Only the first world in the server's list or a world whose folder passes owned is
        // allowed; an unloaded name gets the same refusal.
        if (world == null || (!world.equals(plugin.getServer().getWorlds().getFirst()) && !owned(world.getWorldFolder().toPath()))) {
            sender.sendMessage("Choose the main server world or a loaded Lite world.");
            return;
        }
        if (!player.teleport(world.getSpawnLocation())) {
            sender.sendMessage("Teleport cancelled.");
        }
    }

    /**
     * All three must hold: the folder is not a symbolic link, the marker is a regular file not
     * reached through a link, and WorldPaths.coreWorld returns false.
     */
    private static boolean owned(Path folder) {
        return !Files.isSymbolicLink(folder) && Files.isRegularFile(folder.resolve(MARKER), LinkOption.NOFOLLOW_LINKS) && !WorldPaths.coreWorld(folder);
    }

    /**
     * When modern is true, the creator comes from a reflective call to the static
     * WorldCreator.ofKey with minecraft:name; reflection errors reach onCommand's catch.
     */
    private World createWorld(String name, boolean modern) throws ReflectiveOperationException {
        WorldCreator creator = modern
                ? (WorldCreator) WorldCreator.class.getMethod("ofKey", NamespacedKey.class).invoke(null, NamespacedKey.minecraft(name))
                : new WorldCreator(name);
        return plugin.getServer().createWorld(creator);
    }
}
